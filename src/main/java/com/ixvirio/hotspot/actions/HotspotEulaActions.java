package com.ixvirio.hotspot.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotAnalytics;
import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * The logic behind the global T&C (EULA) screens and dialogs. The answer is stored where
 * HotspotService reads it ("global-tc-accepted" in the "hotspotservice" preferences) and the
 * service is told through its EulaScreenState action. The UI is reached through
 * HotspotEulaResponses; each doStart replaces the context and response target of the one before.
 */
public final class HotspotEulaActions {

	private static HotspotEulaActions mInstance = new HotspotEulaActions();

	private static final String TAG = "HotspotEulaActions";

	private Context mContext = null;
	private HotspotEulaResponses mResponse = null;
	private HotspotAnalytics mAnalytics = null;

	/**
	 * Singleton - can only be called through the getInstance() method.
	 */
	private HotspotEulaActions() {
	}

	/**
	 * Returns a common instance of this singleton class.
	 * @return an instance of the HotspotEulaActions class.
	 */
	public static HotspotEulaActions getInstance() {
		if (mInstance == null)
			mInstance = new HotspotEulaActions();
		return mInstance;
	}

	/**
	 * Called when a terms screen or dialog comes up.
	 * @param c context of the screen
	 * @param response the screen or dialog to close or finish once the user has answered
	 */
	public void doStart(Context c, HotspotEulaResponses response) {
		mContext = c;
		mResponse = response;
		if (mAnalytics == null)
			mAnalytics = HotspotUtil.selectHotspotAnalytics(c);
	}

	/**
	 * End the analytics session.
	 */
	public void doStop() {
		if (mAnalytics != null)
			mAnalytics.endSession();
		mAnalytics = null;
	}

	/**
	 * The user accepted the terms: store the answer, tell the service, close the dialogs, go on to
	 * the screen named by "eula_accept_activity_class" (if any) and finish the terms screen.
	 */
	public void doAcceptTerms() {
		if (mContext == null) {
			Hotspot.hotspotLog(TAG, "EULA acceptance failed - have you called doStart");
			return;
		}
		Hotspot.hotspotLog(TAG, "Global TC accepted");
		storeAnswer(HotspotService.GLOBAL_TC_ACCEPTED);
		sendEvent("eula accept");

		mResponse.closeAllDialogs();
		String iClassName = ResourceHelper.getString(mContext, "eula_accept_activity_class");
		if (iClassName != null && iClassName.length() != 0) {
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A context that is not an activity can only start one in a new task.
			if (!(mContext instanceof Activity))
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setClassName(mContext.getPackageName(), iClassName);
			mContext.startActivity(i);
		}
		mResponse.finishActivity();
	}

	/**
	 * The user declined the terms: store the answer and tell the service. The screen and its
	 * dialog stay, so a confirmation can show on top of them.
	 */
	public void doDeclineTerms() {
		if (mContext == null) {
			Hotspot.hotspotLog(TAG, "EULA decline failed - have you called doStart");
			return;
		}
		Hotspot.hotspotLog(TAG, "Global TC declined");
		storeAnswer(HotspotService.GLOBAL_TC_DECLINED);
		sendEvent("eula decline");
	}

	/**
	 * Go back to the initial terms page by closing the dialogs above it.
	 */
	public void doReloadInitialPage() {
		if (mResponse != null)
			mResponse.closeAllDialogs();
	}

	/**
	 * @return true if the stored global T&C answer is "accepted"
	 */
	public boolean haveTermsBeenAccepted() {
		if (mContext == null)
			return false;
		return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED,
				HotspotService.GLOBAL_TC_UNKNOWN) == HotspotService.GLOBAL_TC_ACCEPTED;
	}

	/**
	 * Stores the answer and then tells the service the terms screen is done with, so it acts on the
	 * new state (the same EulaScreenState intent the screens send).
	 */
	private void storeAnswer(int state) {
		SharedPreferences.Editor spe = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
		spe.putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, state);
		spe.commit();

		Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
		i.setPackage(mContext.getPackageName());
		i.putExtra("displayed", false);
		mContext.startService(i);
	}

	private void sendEvent(String event) {
		if (mAnalytics != null)
			mAnalytics.sendEvent(event);
	}
}
