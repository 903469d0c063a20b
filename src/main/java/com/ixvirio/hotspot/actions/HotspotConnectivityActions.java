package com.ixvirio.hotspot.actions;

import android.content.Context;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotQoE;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.IntelligentNetworkManager;
import com.ixvirio.hotspot.ScanEntry;

import java.util.ArrayList;

/**
 * What the screens and evaluation mode ask of network selection: the connectivity preference (the
 * slider), the QoS scores and data rates of the two bearers and the scan list. Values come from the
 * running HotspotService; without it a neutral value is returned (0, "", an empty list).
 */
public final class HotspotConnectivityActions {

	private static HotspotConnectivityActions mInstance = new HotspotConnectivityActions();

	private static final String TAG = "HotspotConnectivityActions";

	/** The policy's "qos-low-data-traffic-threshold" when it has none, in kbit/s. */
	private static final int DEFAULT_THROUGHPUT_THRESHOLD = 100;

	/**
	 * Singleton - can only be called through the getInstance() method.
	 */
	private HotspotConnectivityActions() {
	}

	/**
	 * Returns a common instance of this singleton class.
	 * @return an instance of the HotspotConnectivityActions class.
	 */
	public static HotspotConnectivityActions getInstance() {
		if (mInstance == null)
			mInstance = new HotspotConnectivityActions();
		return mInstance;
	}

	private static IntelligentNetworkManager inm() {
		HotspotService service = HotspotService.getInstance();
		return (service == null) ? null : service.getIntelligentNetworkManager();
	}

	private static HotspotQoE qoe() {
		HotspotService service = HotspotService.getInstance();
		return (service == null) ? null : service.getHotspotQoE();
	}

	/**
	 * @return the connectivity preference: 0 prefers Wi-Fi, 1 prefers mobile
	 */
	public double doGetPreference() {
		IntelligentNetworkManager inm = inm();
		return (inm == null) ? 0.0 : inm.connectivityPreference();
	}

	/**
	 * Sets the connectivity preference chosen with the slider.
	 */
	public void doSetPreference(Double preference) {
		IntelligentNetworkManager inm = inm();
		if (inm == null) {
			Hotspot.hotspotLog(TAG, "doSetPreference: no service, preference " + preference + " not set");
			return;
		}
		inm.setConnectivityPreference(preference.doubleValue());
	}

	/**
	 * @return true if the mobile network is LTE
	 */
	public boolean getMobile4G() {
		return HotspotRadioControl.isLTENetwork();
	}

	/**
	 * @return the mobile network operator's name, "" if unknown
	 */
	public String getCellularNetworkDescription() {
		HotspotService service = HotspotService.getInstance();
		Context ctx = (service == null) ? null : service.getContext();
		android.telephony.TelephonyManager tm = (ctx == null) ? null
				: (android.telephony.TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String name = (tm == null) ? null : tm.getNetworkOperatorName();
		return (name == null) ? "" : name;
	}

	/**
	 * @return the mobile network's QoS score, 0 to 1
	 */
	public double getCellularQoS() {
		IntelligentNetworkManager inm = inm();
		return (inm == null) ? 0.0 : inm.currentMobileQoS();
	}

	/**
	 * @return the measured mobile data rate in kbit/s
	 */
	public double getCellularThroughput() {
		HotspotQoE qoe = qoe();
		return (qoe == null) ? 0.0 : qoe.getQoSCalcDataTraffic("mobile");
	}

	/**
	 * @return the measured Wi-Fi data rate in kbit/s, which stands in for the QoS check once it
	 *         reaches getThroughputThreshold()
	 */
	public double getWifiSuppressedThroughput() {
		HotspotQoE qoe = qoe();
		return (qoe == null) ? 0.0 : qoe.getQoSCalcDataTraffic("wifi");
	}

	/**
	 * @return the measured mobile data rate in kbit/s, which stands in for the QoS check once it
	 *         reaches getThroughputThreshold()
	 */
	public double getMobileSuppressedThroughput() {
		return getCellularThroughput();
	}

	/**
	 * @return the data rate in kbit/s from which the QoS algorithm counts a bearer as fully usable
	 *         (policy "qos-low-data-traffic-threshold")
	 */
	public Integer getThroughputThreshold() {
		HotspotService service = HotspotService.getInstance();
		HotspotPolicy policy = (service == null) ? null : service.getHotspotPolicy();
		return (policy == null) ? DEFAULT_THROUGHPUT_THRESHOLD
				: policy.getValueInteger("qos-low-data-traffic-threshold", DEFAULT_THROUGHPUT_THRESHOLD);
	}

	/**
	 * @return the access points of the current scan, strongest first
	 */
	public ArrayList<ScanEntry> getCurrentScanList() {
		HotspotService service = HotspotService.getInstance();
		return (service == null) ? new ArrayList<ScanEntry>() : service.getScanList().getActive();
	}
}
