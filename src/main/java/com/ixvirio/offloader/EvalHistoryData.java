/*
 * Holds one row of the evaluation history list: the event id, a drawable id, the text fields and
 * the colours the adapter applies. The ids and text fields are final once built, while the five
 * colour fields stay writable; the constructor logs every value.
 */
package com.ixvirio.offloader;

import com.ixvirio.hotspot.Hotspot;

public class EvalHistoryData {
    private static final transient String TAG = "EvalHistoryData";
    private static final transient int LEVEL = 3;
    
    /**
     * Event id; the model uses it as its TreeMap key and the adapter as the row id.
     */
    final int recNo;
    final String label;
    final String title;
    final String line1;
    final String line2;
    final String detail;
    final String detail2;
    final int imageId;
    final String connection;
    int connectionColour;
    int detailColour;
    int lineColour;
    int titleColour;
    int labelColour;
    
    /**
     * Parameter order differs from field order: imageId comes second and label comes after
     * detail2, so callers must follow this signature rather than the field list.
     */
    public EvalHistoryData(int recNo, int imageId, String title, String line1, String line2, String detail, String detail2, String label, String connection, int connectionColour, int detailColour, int lineColour, int titleColour, int labelColour) {
        this.recNo = recNo;
        this.imageId = imageId;
        this.title = title;
        this.line1 = line1;
        this.line2 = line2;
        this.detail = detail;
        this.detail2 = detail2;
        this.label = label;
        this.connection = connection;
        this.connectionColour = connectionColour;
        this.titleColour = titleColour;
        this.detailColour = detailColour;
        this.lineColour = lineColour;
        this.labelColour = labelColour;
        Hotspot.hotspotLog(TAG, LEVEL, "Constructing eval history data:" + recNo + "," + imageId + "," + title + "," + line1 + "," + line2 + "," + detail + "," + detail2 + "," + label + "," + connection + ",connectionColour = "+connectionColour+",detailColour = "+detailColour+",lineColour = "+lineColour+",titleColour = "+titleColour+",labelColour = "+labelColour);
    }
    
}
