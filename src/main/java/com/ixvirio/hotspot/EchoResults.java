package com.ixvirio.hotspot;

/**
 * Results of the engine's ping test (Hotspot.hotspotPingTest). Round-trip times are in ms. The
 * native code builds one with the constructor and the two set*Pings calls.
 */
public class EchoResults {

    private final int mPings;
    private final double mCongestionScore;
    private final double mBandwidth;
    private final double mBandwidthTime;

    private double mBigPingMean;
    private double mBigPingStddev;
    private double[] mBigPings = new double[0];
    private double mSmallPingMean;
    private double mSmallPingStddev;
    private double[] mSmallPings = new double[0];

    /**
     * @param pings number of pings sent
     * @param congestionScore 0 (congested) to 1
     * @param bandwidth measured bandwidth, in bytes per second
     * @param bandwidthTime duration of the bandwidth measurement, in seconds
     */
    public EchoResults(int pings, double congestionScore, double bandwidth, double bandwidthTime) {
        mPings = pings;
        mCongestionScore = congestionScore;
        mBandwidth = bandwidth;
        mBandwidthTime = bandwidthTime;
    }

    /** The large-packet pings: mean and standard deviation of the samples, and the samples. */
    public void setBigPings(double mean, double stddev, double[] samples) {
        mBigPingMean = mean;
        mBigPingStddev = stddev;
        mBigPings = samples;
    }

    /** The small-packet pings: mean and standard deviation of the samples, and the samples. */
    public void setSmallPings(double mean, double stddev, double[] samples) {
        mSmallPingMean = mean;
        mSmallPingStddev = stddev;
        mSmallPings = samples;
    }

    public int getPings() { return mPings; }
    public double getCongestionScore() { return mCongestionScore; }
}
