package com.ixvirio.hotspot.bha;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotNotificationManager;
import com.ixvirio.hotspot.HotspotPolicy;
import com.ixvirio.hotspot.HotspotRadioControl;
import com.ixvirio.hotspot.HotspotSettings;
import com.ixvirio.hotspot.SSID;
import com.ixvirio.hotspot.bha.state.Idle;
import com.ixvirio.hotspot.bha.state.Inactive;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Blackhole avoidance: the state machine in bha.state watches login results and Wi-Fi traffic on
 * the current network and warns the user (notification 107) when it gets no service there.
 * HotspotService starts it with init and stops it with destroy.
 */
public final class Blackhole {
	private static final String TAG = "Blackhole";

	/**
	 * Action of the warning's choices. The notification sends it as a broadcast to this app; it is
	 * passed on as the local broadcast StateReceiver listens for, with the same "resultFlags".
	 */
	static final String ACTION_NOTIFICATION_RESULT = "com.ixvirio.hotspot.bha.NOTIFICATION_RESULT";

	private static Blackhole mInstance = new Blackhole();

	private volatile StateContext mStateContext = null;
	private volatile StateReceiver mStateReceiver = null;
	private BroadcastReceiver mNotificationReceiver = null;

	private Blackhole() {
	}

	public static Blackhole getInstance() {
		if (mInstance == null)
			mInstance = new Blackhole();
		return mInstance;
	}

	/**
	 * Starts the state machine: Idle if Wi-Fi is connected, Inactive otherwise. Does nothing while
	 * it is already running.
	 */
	public synchronized void init(Context ctx, HotspotPolicy policy) {
		if (isBlackholeAvoidanceRunning())
			return;
		StateContext sctx = new StateContext(ctx, policy);
		if (HotspotRadioControl.isWifiConnected(ctx, null)) {
			sctx.setSsid(new SSID(sctx.getWifiManager().getConnectionInfo()));
			sctx.setBlackholeState(new Idle(sctx));
		} else {
			sctx.setBlackholeState(new Inactive(sctx));
		}
		mStateContext = sctx;

		mNotificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideNotification();
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent));
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION_RESULT);
		if (Build.VERSION.SDK_INT >= 33)
			ctx.registerReceiver(mNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(mNotificationReceiver, filter);
		mStateReceiver = new StateReceiver(sctx).register();
		Hotspot.hotspotLog(TAG, "BHA - started");
	}

	/**
	 * Stops the state machine and removes its warning. Safe to call when it is not running.
	 */
	public synchronized void destroy() {
		if (!isBlackholeAvoidanceRunning())
			return;
		hideNotification();
		mStateReceiver.unregister();
		mStateContext.getContext().unregisterReceiver(mNotificationReceiver);
		mStateReceiver = null;
		mNotificationReceiver = null;
		mStateContext = null;
		Hotspot.hotspotLog(TAG, "BHA - stopped");
	}

	public boolean isBlackholeAvoidanceRunning() {
		return mStateReceiver != null;
	}

	/**
	 * @return the state machine's context, or null when it is not running
	 */
	public StateContext getContext() {
		return mStateContext;
	}

	/**
	 * The states read their policy values when they need them; a warning on show is removed if the
	 * new policy turns notifications off.
	 */
	public void updatePolicy() {
		StateContext sctx = mStateContext;
		if (sctx != null && sctx.getBlackholeState() != null && sctx.getBlackholeState().isWarningUser()
				&& !warningAllowed(sctx)) {
			hideNotification();
		}
	}

	/**
	 * Posts the warning for the current network, with its choices: ignore (2), always ignore (3)
	 * and disconnect (4). Tapping or dismissing it answers 0. Nothing is posted while notifications
	 * are off in the policy or the user has turned the warning off in BlackholeSettingsActivity.
	 */
	public void showNotification() {
		StateContext sctx = mStateContext;
		if (sctx == null)
			return;
		if (!warningAllowed(sctx)) {
			Hotspot.hotspotLog(TAG, "BHA - warning is turned off, not showing it");
			return;
		}
		Context ctx = sctx.getContext();
		SSID ssid = sctx.getSsid();
		String msg = ResourceHelper.getString(ctx, "blackhole_notification_text") + " "
				+ (ssid == null ? "" : ssid.toString());
		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(ResourceHelper.getId(ctx, "status_alert"))
				.setWhen(0)
				.setContentTitle(ResourceHelper.getString(ctx, "blackhole_notification_title"))
				.setContentText(msg)
				.setStyle(new Notification.BigTextStyle().bigText(msg))
				.setAutoCancel(true)
				.setContentIntent(resultIntent(ctx, 0))
				.setDeleteIntent(resultIntent(ctx, 0))
				.addAction(0, ResourceHelper.getString(ctx, "blackhole_ignore"), resultIntent(ctx, 2))
				.addAction(0, ResourceHelper.getString(ctx, "blackhole_ignore_always"), resultIntent(ctx, 3))
				.addAction(0, ResourceHelper.getString(ctx, "blackhole_disconnect"), resultIntent(ctx, 4))
				.build();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.notify(HotspotNotificationManager.BLACKHOLE_NOTIFICATION_ID, n);
	}

	/**
	 * Removes the warning.
	 */
	public void hideNotification() {
		StateContext sctx = mStateContext;
		if (sctx == null)
			return;
		NotificationManager nm = (NotificationManager) sctx.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(HotspotNotificationManager.BLACKHOLE_NOTIFICATION_ID);
	}

	private static boolean warningAllowed(StateContext sctx) {
		return sctx.getPolicy().getValueBoolean("notifications-enabled")
				&& sctx.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
						.getBoolean(HotspotSettings.KEY_BLACKHOLE_NOTIFICATION_ENABLED, true);
	}

	private static PendingIntent resultIntent(Context ctx, int resultFlags) {
		Intent i = new Intent(ACTION_NOTIFICATION_RESULT);
		i.setPackage(ctx.getPackageName());
		i.putExtra("resultFlags", resultFlags);
		// One request code per choice, so each keeps its own extra.
		return PendingIntent.getBroadcast(ctx, HotspotNotificationManager.BLACKHOLE_NOTIFICATION_ID * 10 + resultFlags,
				i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
