package com.ixvirio.hotspot;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 ********************************************************************************
 * Handles displaying and removing notifications in Android's
 * notification manager
 * 
 ********************************************************************************
 */

public class HotspotNotificationManager {
	private static final String	TAG				= "HotspotNotificationManager";
	
	/**
	 * Each id owns one slot in the NotificationManager, and posting again with the same id
	 * replaces what is there. 105 is used as a PendingIntent request code, not as a notification
	 * id.
	 */
	public static final int		NOTIFICATION_ID	= 100;
	public static final int POST_LOGIN_NOTIFICATION_ID = 101;
	public static final int TC_NOTIFICATION_ID = 102;
    public static final int UPDATE_NOTIFICATION_ID = 104;
    public static final int GLOBAL_TC_NOTIFICATION_ID = 103;
    public static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;
    public static final int HND_NOTIFICATION_ID = 106;
    public static final int BLACKHOLE_NOTIFICATION_ID = 107;
    public static final int VPN_PROGRESS_NOTIFICATION_ID = 108;
	
    /** Shared preferences key for the notification message */
	static final String			NOTIFICATION_MESSAGE	= "notification-message";
	/** Shared preferences key for the notification icon */
	static final String			NOTIFICATION_ICON		= "notification-icon";
	/** Shared preferences key for the notification action */
	static final String			NOTIFICATION_ACTION		= "notification-action";

	private static HotspotNotificationManager _instance;
	
	static {
		// The instance is created when the class loads, so getInstance() never returns null.
		_instance = new HotspotNotificationManager();
	}
	
	/* Used to do nothing when notification is clicked (default) */
	public static final int		NOTICE_ACTION_NOTHING	= 0;
	/* Used to perform a login when notification is clicked */
	public static final int		NOTICE_ACTION_LOGIN	= 1;
	/* Used to perform a logout when notification is clicked */
	public static final int		NOTICE_ACTION_LOGOUT	= 2;
	/* Used to perform a manual-login when notification is clicked */
	public static final int		NOTICE_ACTION_MANUAL_LOGIN	= 3;

	/**
	 * The Notification currently being displayed in the notification area;
	 * Will be null if none were displayed
	 */
	private static Notification	mLastDisplayedNotification	= null;
	
	/**
	 * The Message set for the last notification displayed to user in the
	 * notification area; will be null if none were displayed
	 */
	private String				mNotificationMsg		= null;
	/**
	 * The Icon set for the last notification displayed
	 */
	private int					mNotificationIcon		= 0;
	/**
	 * The Action that should happen when the last notification displayed
	 * is clicked
	 */
	private int					mNotificationAction		= 0;
	
	private Timer mVpnProgressCancelTimer = null;
	
    /**
	 * Constructor for HotspotNotificationManager
	 */
	private HotspotNotificationManager() {
		super();
	}
	
	/**
	 * Handle for singleton class HotspotNotificationManager
	 * 
	 * @return Handle to HotspotNotificationManager
	 */
	public static final HotspotNotificationManager getInstance() {
		return _instance;
	}
	
	/**
	 * Find out if Notifications are enabled
	 * 
	 * @return True if Notifications are enabled, false otherwise
	 */
	public boolean notificationsEnabled() {
		// Requires a running HotspotService; the instance is not null-checked here.
		return HotspotService.getInstance().getHotspotPolicy().getValueBoolean("notifications-enabled");
	}
	
	/**
	 * Decides if the EULA notification should be posted again, based on the
	 * next notification time stored in shared preferences.
	 */

	boolean eulaNotifyNeeded()
	{
		// A default of 0 makes the first EULA notice due at once.
		long next = HotspotService.getInstance().getShared("next-eula-notification-time", 0L);

		// A stored time equal to now already counts as due.
		if (System.currentTimeMillis() >= next)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Stores the post-login info and displays a notification
	 * on the status bar for it.
     *
	 */
	@SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
	void displayPostLoginNotification(String notification_msg, String notification_title, String url, int icon)
	{
		HotspotService svc = HotspotService.getInstance();
		if (svc != null)
		{
			// The post-login info is stored before the notification is posted.
			svc.mPostLoginInfo.setAll(notification_msg, notification_title, url);

			VenueMessage vmsg = new VenueMessage();
			vmsg.showNotificationIcon(svc, "1234", notification_msg, notification_title, url, icon);
		}
	}

	/**
	 * Displays a notification on the status bar that will
	 * broadcast an update request when the user clicks
	 * on the notification.
     *
	 */
	@SuppressWarnings("deprecation")
	void displayUpdateNotification(int icon, Intent intent)
	{
		HotspotService svc = HotspotService.getInstance();
		if (svc != null)
		{
			NotificationManager nMgr = (NotificationManager) svc
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent ni = new Intent("com.ixvirio.hotspot.DO_UPDATE");
			ni.setPackage(svc.getPackageName());
			ni.putExtras(intent);
			// FLAG_UPDATE_CURRENT gives an existing matching DO_UPDATE PendingIntent the new extras.
			PendingIntent pi = PendingIntent.getBroadcast(svc,
			                                              0,
			                                              ni,
			                                              PendingIntent.FLAG_UPDATE_CURRENT);


			String title = ResourceHelper.getString(svc, "app_name");
			String msg = ResourceHelper.getString(svc, "update_notify_text");
			Notification n = createNotification(title, icon, msg, 0, pi, false, true);

			if (nMgr != null)
			{
				nMgr.notify(UPDATE_NOTIFICATION_ID, n);
			}
		}
	}


	/**
	 * Hide the TC notification in Android's notification manager
	 */
	@SuppressWarnings("deprecation")
    protected void hideTCNotification(){
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) {
				nMgr.cancel(TC_NOTIFICATION_ID);
				Hotspot.hotspotLog(TAG, "Hiding TC notification");
			}
		} 
	}


    /**
     * Hide the Post Login notification in Android's notification manager
     */
	protected void hidePostLoginNotification(){
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) {
				nMgr.cancel(POST_LOGIN_NOTIFICATION_ID);
			}
		} 
	}
		
	/**
	 * Hide the HND notification in Android's notification manager
	 */
	@SuppressWarnings("deprecation")
    protected void hideHNDNotification(){
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			Hotspot.hotspotLog(TAG, "hideHNDNotification called");
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) nMgr.cancel(HND_NOTIFICATION_ID);		
		}
	} 
	
	/**
	 * Hide the last displayed notification in Android's notification manager.
 	 * 
	 * @param reset
	 *            true to also forget the last displayed notification and its
	 *            saved info
    */
	@SuppressWarnings("deprecation")
    public void hideNotification(boolean reset){
		// Clearing the field first means a later showNotification() will not bring this
		// notification back.
		if (reset) {
			mLastDisplayedNotification = null;
			setNotificationInfo(null, 0, 0);
		}
		Hotspot.hotspotLog(TAG, "hideNotification called");		
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);

			if (nMgr != null) nMgr.cancel(NOTIFICATION_ID);
		}
	}
	
	/**
	 * This method will put the last displayed notification back up, if any.
	 */
	public void showNotification(){
		// The last notification is reposted without rechecking notificationsEnabled() or TC
		// acceptance.
		if (mLastDisplayedNotification != null){
			HotspotService svc = HotspotService.getInstance();
			if (svc != null) {
				NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nMgr != null) nMgr.notify(NOTIFICATION_ID, mLastDisplayedNotification);
			}
		}
	}
	
	/**
	 * Displays the message passed in on the Android status bar. Will display
	 * the icon which is an animation, and can handle performing an action on a
	 * button click.
	 * 
	 * @param msg
	 *            The message which should be displayed; Cannot be null
	 * @param icon
	 *            The Android Animation which should be displayed
	 * @param action
	 *            An int which specifies what action should happen on a button
	 *            click of the Notification, must be one of
	 *            [NOTICE_ACTION_NOTHING, 
	 *             NOTICE_ACTION_LOGIN, 
	 *             NOTICE_ACTION_LOGOUT,
	 *             NOTICE_ACTION_MANUAL_LOGIN]
	 */
	@SuppressWarnings("deprecation")
	private void displayNotification(String msg, int icon, int action) {
		Intent ni = null;
		PendingIntent pi = null;
		HotspotService svc = HotspotService.getInstance();
		if (svc == null) return;

		String override_activity = ResourceHelper.getString(svc, "notification_activity_override");

		switch (action) {
			// Login always uses the DO_LOGIN broadcast. override_activity is cleared below so the
			// override block at the end cannot replace it.
			case NOTICE_ACTION_LOGIN:
				// Unless scanner behavior is set, the current TC network is taken off the
				// blacklist and cleared before the login broadcast is built.
				if (!ResourceHelper.getBoolean(svc, "scanner_behavior")) {
					// Remove current venue
					SSID tcSsid = svc.getTCSsid();
					if (tcSsid != null) {
						svc.deleteFromBlacklist(tcSsid);
					}
					svc.setTCNetwork(null, null, null, 0);
				}
				ni = new Intent("com.ixvirio.hotspot.DO_LOGIN");
				override_activity = null;
				break;
			
			case NOTICE_ACTION_LOGOUT:
				if ((override_activity != null) && (override_activity.length() > 0)) {
					ni = new Intent(override_activity);
				} else {
					ni = new Intent("com.ixvirio.hotspot.DO_LOGOUT");
				}
				break;
			
			case NOTICE_ACTION_MANUAL_LOGIN:
				if ((override_activity != null) && (override_activity.length() > 0)) {
					ni = new Intent(override_activity);
				} else {
					ni = new Intent("com.ixvirio.hotspot.DO_MANUAL_LOGIN");
				}
				break;
				
			case NOTICE_ACTION_NOTHING:
			default:
				// With an override set, ni stays null here and the override block below builds the
				// activity PendingIntent instead.
				if ((override_activity != null) && (override_activity.length() != 0)) {
					break;
				}
				String no_action_activity = ResourceHelper.getString(svc, "notification_activity_nothing");
				if ((no_action_activity != null) && (no_action_activity.length() > 0)) {
					Hotspot.hotspotLog(TAG, "Setting pending intent to " + svc.getPackageName() + "/" + no_action_activity);
					ni = new Intent();
					ni.setClassName(svc.getPackageName(), no_action_activity);
					ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// pi is already set here, so the broadcast branch below is skipped and this
					// activity intent is used as is.
					pi = PendingIntent.getActivity(svc, 0, ni, 0);
				} else {
					Hotspot.hotspotLog(TAG, "Setting pending intent to DO_NOTHING");
					ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
				}
				break;
		}

		if ((override_activity != null) && (override_activity.length() > 0)) {
        	Hotspot.hotspotLog(TAG, "Using override method: " + svc.getPackageName() + "/" + override_activity);
        	Intent override_intent = new Intent();
        	override_intent.setClassName(svc.getPackageName(), override_activity);
        	override_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pi = PendingIntent.getActivity(svc, 0, override_intent, 0);
		} else if ((ni != null) && (pi == null)) {
			ni.setPackage(svc.getPackageName());
			// Request code 0 and flags 0: an existing matching PendingIntent keeps its earlier
			// extras.
			pi = PendingIntent.getBroadcast(svc,
			                                0,
			                                ni,
			                                0);
		}
		
		String title = ResourceHelper.getString(svc, "app_name");
		// The notification is built and kept even when it is not shown, so showNotification can
		// post it later. It is ongoing and does not auto-cancel.
		mLastDisplayedNotification = createNotification(title, icon, msg, 0, pi, true, false);
		
		// The notification is shown only when notifications are enabled and the global TC is
		// accepted. Otherwise id 100 is cancelled without a reset, so the kept notification
		// survives.
		if (notificationsEnabled() && svc.getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG, "displayNotification: " + msg);
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) nMgr.notify(NOTIFICATION_ID, mLastDisplayedNotification);
		} else {
			Hotspot.hotspotLog(TAG, "displayNotification, hiding notification" + msg);
			hideNotification(false);
		}
	}
	

	/**
	 * Displays the global EULA notification unless the user has declined the EULA
	 */
	public void showGlobalEULA(){
		// A global TC state of -1 means the user declined, and nothing is posted.
		if (HotspotService.getInstance().getGlobalTCState() != -1) {
			String title = ResourceHelper.getString(HotspotService.getInstance(), "global_tc_app_name");
			String msg = ResourceHelper.getString(HotspotService.getInstance(), "global_tc_notify_text");
			int icon = ResourceHelper.getId(HotspotService.getInstance(), "terms_icon");
			displayGlobalTCNotification(msg, title, icon, null);
		} else {
			Hotspot.hotspotLog(TAG, "The user has declined the EULA, so not displaying the notification CC-451");
		}
	}
	
	
	/**
	 * Hide the notification in Android's notification manager
	 * 
	 * @param notificationId
	 *            id of the notification to hide
	 * @return true if the notification manager was available
    */
	@SuppressWarnings("deprecation")
    public boolean hideNotification(int notificationId){
		boolean hdn = false;
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null){
				nMgr.cancel(notificationId);
				hdn = true;
			}
		}
		
		return hdn;
	}

	/**
	 * Hide the GlobalTC notification in Android's notification manager
	 */
	void hideGlobalTCNotification(){
		// The displayed flag is cleared only if the cancel reached the NotificationManager.
		if (hideNotification(GLOBAL_TC_NOTIFICATION_ID)) {
			HotspotService svc = HotspotService.getInstance();
			if (svc != null) {
				svc.setEulaNoticeDisplayed(false);
				// The stored flag follows the in-memory value just set.
				svc.putShared("eula-notice-displayed", svc.isEulaNoticeDisplayed());
			}
		}
	}

	/**
	 * Saves the notification information into member variables and shared
	 * preferences.
	 * 
	 * @param msg
	 *            The message which was displayed to the user
	 * @param icon
	 *            The Android animation which was displayed to the user
	 * @param action
	 *            What action should occur when the user clicks the notification
	 *            in the Android notification bar
	 */
	void setNotificationInfo(String msg, int icon, int action) {
		mNotificationMsg = msg;
		mNotificationIcon = icon;
		mNotificationAction = action;
		
		SharedPreferences.Editor spEditor = null;
		
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			// One editor is threaded through all three calls. Only the last call passes true.
			spEditor = svc.saveString(NOTIFICATION_MESSAGE, msg, spEditor, false);
			spEditor = svc.putShared(NOTIFICATION_ICON, icon, spEditor, false);
			svc.putShared(NOTIFICATION_ACTION, action, spEditor, true);
		}
	}
	
	/**
	 * Restores the notification information saved in shared preferences
	 */
	void restoreNotificationInfo() {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			SharedPreferences sp = svc.getSharedPreferences("hotspotservice", 0);
			// These keys must match the ones written in setNotificationInfo. The message is read
			// through getShared, while icon and action are read from the "hotspotservice"
			// preferences with a default of 0.
			mNotificationMsg = svc.getShared(NOTIFICATION_MESSAGE, (String) null);
			mNotificationIcon = sp.getInt(NOTIFICATION_ICON, 0);
			mNotificationAction = sp.getInt(NOTIFICATION_ACTION, 0);
			
			// if the app was starting new Login when it was restarted,
			// hide the notification and reset the status
			int ourLoggingInIcon = ResourceHelper.getId(HotspotService.getInstance(), "status_anim_updating");
			// A saved "updating" animation icon means the app restarted during a login. The
			// notification is cleared and the status reset to -1 instead of being restored.
			if (mNotificationIcon == ourLoggingInIcon) {
				this.hideNotification(true);
				HotspotService.getInstance().setCurrentStatus(-1);
				Hotspot.hotspotLog(TAG, "restoreNotificationInfo: the app was in process of LOGIN when it was restarted - resetting icon and state");
			}
		}
	}
	
	/**
	 * Function that should be used when posting to the Android notification
	 * manager. Will filter out messages based on the service state, the Wi-Fi
	 * state and the current notification settings.
	 * 
	 * @param msg
	 *            The message which should be posted to the notification manager
	 * @param icon
	 *            Drawable NON ANIMATION icon which should be posted to the
	 *            notification manager with the message
	 * @param action
	 *            Action that should be performed if the user touches the
	 *            notification
     */
	public synchronized void postNotification(String msg, int icon, int action)
	{
		// A null message is ignored completely; whatever notification is currently shown stays as
		// it is.
		if (msg != null) {
			HotspotService svc = HotspotService.getInstance();
			if (svc == null) return;
			// In any of these states the notification is cancelled and the saved info and last
			// notification are reset, so showNotification has nothing to repost.
			if ( (svc.cvnDisabled()) || svc.passiveMode() || (svc.autoConnectEnabled() == false) )
			{
				hideNotification(true);
				return;
			}

			Hotspot.hotspotLog(TAG, "postNotification, message is " + msg);
			// The info is saved before the Wi-Fi check. If Wi-Fi turns out to be off,
			// hideNotification(true) clears it back to null, 0, 0, so the saved info survives only
			// when posting goes further.
			setNotificationInfo(msg, icon, action);

            // check if wifi is disabled
            String wifi_state = Settings.Secure.getString(svc.getContentResolver(), Settings.Secure.WIFI_ON);

            // Operator precedence makes this (wifi_state is "0") OR (WifiManager reports Wi-Fi
            // off). A null setting never blocks the post by itself; it falls through to the
            // WifiManager check.
            if (wifi_state != null && wifi_state.equals("0") || !svc.getWiFiManager().isWifiEnabled()){
                Hotspot.hotspotLog(TAG, "hideNotification, for message " + msg);
				hideNotification(true);
				return;
			}

			if (notificationsEnabled() == false) {
				Hotspot.hotspotLog(TAG, "notifications disabled, for message " + msg);

                // Only the four known actions are suppressed when notifications are disabled. Any
                // other action value still reaches displayNotification, which rebuilds
                // mLastDisplayedNotification but cancels it because notificationsEnabled() is
                // false.
                switch (action) {
                    case NOTICE_ACTION_NOTHING:
                    case NOTICE_ACTION_LOGIN:
                    case NOTICE_ACTION_LOGOUT:
                    case NOTICE_ACTION_MANUAL_LOGIN:
                        // don't post the notification
                        return;
                    default:
                        break;
                }
			}

			// For all other times, display the notification
			displayNotification(msg, icon, action);
		}
	}
	

	
    /**
	 * Creates a notification, using the Builder API on Jelly Bean and later
	 * and a custom content view on earlier versions.
	 * 
	 * @param title
	 *            notification title, or null to use the app name
	 * @param icon
	 *            R.drawable resource to set for notification icon (in status
    *            bar)
	 * @param msg
	 *            notification text
	 * @param pendingIntent
	 *            intent to fire when notification is clicked on
	 * @return created Notification
	 */
	@SuppressWarnings("deprecation")
	public final Notification createNotification(
	                                             String title,
	                                             int icon,
	                                             String msg,
	                                             PendingIntent pendingIntent) {
		return createNotification(title, icon, null, msg, 0, pendingIntent,
	                              false, false);
	}
 

	/**
	 * Creates a notification, using the Builder API on Jelly Bean and later
	 * and a custom content view on earlier versions.
	 * 
	 * @param title
	 *            notification title, or null to use the app name
	 * @param icon
	 *            R.drawable resource to set for notification icon (in status
    *            bar)
	 * @param largeIcon
	 *            Bitmap or null
	 * @param msg
	 *            notification text
	 * @param pendingIntent
	 *            intent to fire when notification is clicked on
	 * @return created Notification
	 */
	public final Notification createNotification(
	                                             String title,
	                                             int icon,
	                                             Bitmap largeIcon,
	                                             String msg,
	                                             PendingIntent pendingIntent) {
		return createNotification(title, icon, largeIcon, msg, 0,
	                              pendingIntent, false, false);
	}
	
    /**
     * Creates a notification, using the Builder API on Jelly Bean and later
     * and a custom content view on earlier versions.
     *
     * @param title
     *            notification title, or null to use the app name
     * @param icon
     *            R.drawable resource to set for notification icon (in status
     *            bar)
     * @param msg
     *            notification text
     * @param initialWhen
     *            time to display in the notification (used before Jelly Bean)
     * @param pendingIntent
     *            intent to fire when notification is clicked on
     * @param ongoing
     *            true if the notification is ongoing
     * @param autoCancel
     *            true if the notification is cancelled when clicked
     * @return created Notification
     */
	public final Notification createNotification(
	                                             String title,
	                                             int icon,
	                                             String msg,
	                                             long initialWhen,
	                                             PendingIntent pendingIntent,
	                                             Boolean ongoing, Boolean autoCancel) {
		return createNotification(title, icon, null, msg, initialWhen, pendingIntent, ongoing, autoCancel);
	}
	
 	/**
	 * Creates a notification, using the Builder API on Jelly Bean and later
	 * and a custom content view on earlier versions.
	 * 
	 * @param title
	 *            notification title, or null to use the app name
	 * @param icon
	 *            R.drawable resource to set for notification icon (in status
    *            bar)
	 * @param largeIcon
	 *            Bitmap associated with drop down view, or null
	 * @param msg
	 *            notification text
	 * @param initialWhen
	 *            time to display in the notification (used before Jelly Bean)
	 * @param pendingIntent
	 *            intent to fire when notification is clicked on
	 * @param ongoing
	 * 			  true if ongoing for immediate visibility
	 * @param autoCancel
	 * 			  true if notification has autocancel capability
	 * @return created Notification, or null if the service is not running
	 */
	@SuppressWarnings("deprecation")
	public final Notification createNotification(
	                                             String title,
	                                             int icon,
	                                             Bitmap largeIcon,
	                                             String msg,
	                                             long initialWhen,
	                                             PendingIntent pendingIntent,
	                                             Boolean ongoing, Boolean autoCancel) {
		HotspotService hs = HotspotService.getInstance();
		// Returns null when no service instance exists. Every notify below depends on a non-null
		// result.
		if (hs == null) return null;

		// A null title falls back to the app name.
		if (title == null) {
			title = ResourceHelper.getString(hs, "app_name");
		}

		Notification n;
		// From Jelly Bean on, the Builder path uses setWhen(0) and BigTextStyle, so initialWhen
		// only matters on the older path.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder n_builder = new Notification.Builder(hs)
			.setSmallIcon(icon)
			.setWhen(0)
			.setContentTitle(title)
			.setContentText(msg)
			.setContentIntent(pendingIntent)
			.setStyle(new Notification.BigTextStyle().bigText(msg));

			// A null Boolean leaves the Builder default unchanged.
			if (ongoing != null) {
				n_builder = n_builder.setOngoing(ongoing);
			}
			if (autoCancel != null) {
				n_builder = n_builder.setAutoCancel(autoCancel);
			}
			n = n_builder.build();
			
			// The large icon is set on the built Notification, after build().
			if (largeIcon != null) {
				n.largeIcon = largeIcon;
			}
		} else {
			// write the code for backwards compatibility
			n = new Notification();
			n.icon = icon;
			n.when = initialWhen;
			n.setLatestEventInfo(hs, title, msg, pendingIntent);
		
			// custom content view for older devices
			RemoteViews contentView = new RemoteViews(hs.getPackageName(), ResourceHelper.getId(hs, "hotspot_notification"));
			n.contentView = contentView;
			n.contentView.setTextViewText(ResourceHelper.getId(hs, "hotspot_notification_title"), title);
			n.contentView.setTextViewText(ResourceHelper.getId(hs, "hotspot_notification_text"), msg);
			n.contentView.setImageViewResource(ResourceHelper.getId(hs, "hotspot_notification_icon"), icon);

			if (largeIcon != null) {
			    // On the older path the large icon takes the same ImageView as the small icon and
			    // replaces it.
			    n.contentView.setImageViewBitmap(ResourceHelper.getId(hs, "hotspot_notification_icon"), largeIcon);
			}
			
			// The older path unboxes autoCancel and ongoing, so both must be non-null there.
			if (autoCancel) {
				n.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (ongoing) {
				// On the older path an ongoing notification is also marked NO_CLEAR.
				n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			}
		}

		return n;
	}
	
	/**
	 * Displays a notification on the status bar to show
	 * that a Global TC acceptance exists.
     *
	 * @param notification_msg
	 *            notification text
	 * @param notification_title
	 *            notification title
	 * @param icon
	 *            notification icon
	 * @param action_bundle
	 *            bundle passed on to the EULA activity
	 */
	void displayGlobalTCNotification(String notification_msg, String notification_title, int icon, Bundle action_bundle)
	{
		HotspotService svc = HotspotService.getInstance();

		if (svc == null) return;

	    // Once the EULA screen has been shown, this notice is never posted again.
	    if (svc.getShared("eula-screen-displayed", false) == true) {
			return;
	    }

		// When the notification is clearable, only post it again once the
		// configured frequency has passed
		if ( ResourceHelper.getBoolean(svc, "eula_notification_clearable") )
		{
			// A clearable notice is reposted only once the stored time has passed. The next time
			// is stored before posting, so the schedule moves forward even if no
			// NotificationManager is available.
			if (!eulaNotifyNeeded())
			{
				return;
			}

			long t = System.currentTimeMillis();
			// eula_notify_frequency is in seconds. For example, 3600 adds 3,600,000 ms, so the
			// next post is due one hour from now.
			t += ((ResourceHelper.getInteger(svc, "eula_notify_frequency") * 1000L)); // convert seconds to milliseconds
			svc.putShared("next-eula-notification-time", t);
		}

		String niClassName = ResourceHelper.getString(svc, "eula_display_activity_class");
		Intent ni = new Intent();

		// The default EULA activity opens in a new task each time. A configured class uses only
		// CLEAR_TOP.
		if ( (niClassName == null) || (niClassName.length() == 0) ) // if no class name given, use the default Global TC class
		{
			niClassName = ResourceHelper.getString(svc, "DISPLAY_GLOBAL_TC_CLASS_DEFAULT");

			ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		else
		{
			ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		ni.setClassName(svc.getPackageName(), niClassName);
        ni.putExtra("bundle", action_bundle);

		// tells the EULA screen that it was started from the notification
		ni.putExtra("started-by-notification", true);

		boolean eula_clearable = ResourceHelper.getBoolean(svc, "eula_notification_clearable");
 
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets its
		// extras, including the bundle, replaced by these.
		PendingIntent pi = PendingIntent.getActivity(svc, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);
		// A clearable notice is not ongoing, so it can be swiped away. A non-clearable one stays
		// ongoing. Both auto-cancel when tapped.
		Notification n = createNotification(notification_title, icon, notification_msg, 0, pi, !eula_clearable, true);

		if (eula_clearable)
		{
			// The delete intent is attached only to the clearable notice and fires when the user
			// dismisses it. Request code 105 keeps it apart from the other broadcasts built here.
			Intent deleteIntent = new Intent("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED");
			deleteIntent.setPackage(svc.getPackageName());
			n.deleteIntent = PendingIntent.getBroadcast(svc, GLOBAL_TC_DELETE_NOTIFICATION_ID, deleteIntent, 0);
		}
		
		NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nMgr != null) {
		    nMgr.notify(GLOBAL_TC_NOTIFICATION_ID, n);

		    // The displayed flag is set, in memory and in shared preferences, only when the notify
		    // call was actually made.
		    svc.setEulaNoticeDisplayed(true);
		    svc.putShared("eula-notice-displayed", svc.isEulaNoticeDisplayed());			
		}
	}



	/**
	 * Displays a notification on the status bar that will cause the TC screen to display
	 * when clicked on.
	 * 
	 */
	@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
	@SuppressWarnings("deprecation")
	protected void displayTCNotification(String msg, String title, int icon, Bundle action_bundle) {
		Hotspot.hotspotLog(TAG, "Setting up display TC notification");
		
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			String classname = ResourceHelper.getString(svc, "DISPLAY_TC_CLASS_DEFAULT");
			
			Hotspot.hotspotLog(TAG, "Setting up TC activity to call:" + svc.getPackageName() + "." + classname);
			Intent ni = new Intent();
			ni.setClassName(svc.getPackageName(), classname);
			Hotspot.hotspotLog(TAG, "adding bundle " + action_bundle);
		    ni.putExtra("bundle", action_bundle);
		    ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT replaces the bundle of an existing matching
			// PendingIntent.
			PendingIntent pi = PendingIntent.getActivity(svc, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification n;
			// This builds its own notification rather than calling createNotification, so a null
			// title is not replaced by the app name and neither ongoing nor autoCancel is set.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				Notification.Builder n_builder = new Notification.Builder(svc)
				.setSmallIcon(icon)
				.setWhen(0)
				.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(pi)
				.setStyle(new Notification.BigTextStyle().bigText(msg));		
				n = n_builder.build();
			} else {
				n = new Notification();
				n.icon = icon;
				n.when = 0;
				n.setLatestEventInfo(svc, title, msg, pi);
				
				// custom content view for older devices
				RemoteViews contentView = new RemoteViews(svc.getPackageName(), ResourceHelper.getId(svc, "hotspot_notification"));
				n.contentView = contentView;
				n.contentView.setTextViewText(ResourceHelper.getId(svc, "hotspot_notification_title"), title);
				n.contentView.setTextViewText(ResourceHelper.getId(svc, "hotspot_notification_text"), msg);
				n.contentView.setImageViewResource(ResourceHelper.getId(svc, "hotspot_notification_icon"), icon);
			}
	
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) {
				nMgr.notify(TC_NOTIFICATION_ID, n);
				Hotspot.hotspotLog(TAG, "Did notificationMgr.notify()");
			}
		}
	}	
	
	/**
	 * Function to display the HND Notification and also to cancel it when
	 * the intent marks it as cancelled.
	 * 
	 */
	@SuppressWarnings("deprecation")
    public void displayHNDNotification(Intent intent, String ssid) {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			// Cancel the notification if the user clicks on it
			boolean cancelled = intent.getBooleanExtra("cancelled", false);
			if (cancelled) {
				NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
				
				if (nMgr != null) {
					nMgr.cancel(HND_NOTIFICATION_ID);
				}
				Hotspot.hotspotLog(TAG, "Cancelling HND notification");	
				
				return;
			}
			
			// A null or empty SSID posts nothing and leaves any current HND notification in place.
			if ((ssid != null) && (! ssid.equals(""))) {
				String title = ResourceHelper.getString(svc, "home_wifi_found");
				// The SSID is passed through HotspotUtil.unhexString before it is shown.
				String msg = ResourceHelper.getString(svc, "tap_to_connect_to") + " " + HotspotUtil.unhexString(ssid);
				int icon = ResourceHelper.getId(svc, "status_alert");
				
				Hotspot.hotspotLog(TAG, "Posting HND notification for ssid " + HotspotUtil.unhexString(ssid));				

	            Intent ni = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW");
	            ni.putExtras(intent);
	            ni.setPackage(svc.getPackageName());
	            
	            // with this flag, if an existing PendingIntent matching the new one is found, 
	            // its extra data will be updated.
	            PendingIntent pi = PendingIntent.getBroadcast(svc, HND_NOTIFICATION_ID, ni,
	                                                          PendingIntent.FLAG_UPDATE_CURRENT);
	            // The HND notification is ongoing and does not auto-cancel; a "cancelled" intent
	            // removes it.
	            Notification n = createNotification(title, icon, msg, 0, pi, true, false);
	            
	            NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
	            if (nMgr != null) nMgr.notify(HND_NOTIFICATION_ID, n);
			}
		}
	}
	
    /**
	 * Show the VPN progress notification in Android's notification manager
	 * 
	 * @param message
	 *            title, text and ticker text of the notification
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void displayVPNProgressNotification(String message) {

		HotspotService svc = HotspotService.getInstance();
		
		if (svc != null) {
			
			int icon = ResourceHelper.getId(svc, "safetynet_notification");
			Intent ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
			Hotspot.hotspotLog(TAG, "Posting VPN progress notification:  " + message);
			PendingIntent pi = PendingIntent.getBroadcast(svc, VPN_PROGRESS_NOTIFICATION_ID, ni, PendingIntent.FLAG_UPDATE_CURRENT);
			// The message serves as title, text and ticker. The notification is ongoing and does
			// not auto-cancel.
			Notification n = createNotification(message, icon, message, 0, pi, true, false);
			n.tickerText = message;
			
			
			NotificationManager nMgr = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) nMgr.notify(VPN_PROGRESS_NOTIFICATION_ID, n);
		}
	}
	

    /**
	 * Cancel the notification in Android's notification manager after a timer expires
	 * 
	 * @param notificationId the notification to hide
	 * @param timeoutInMilli timeout in milliseconds
	 * 
	 */
	public void cancelNotificationAfterTimeout(final int notificationId, long timeoutInMilli){

		Hotspot.hotspotLog(TAG, "cancelNotificationAfterTimeout for :  " + notificationId + " in " + timeoutInMilli + " milliseconds ");
		
		// Every call creates a new Timer and the field keeps only the latest one; timers scheduled
		// earlier still fire.
		final Timer timer = new Timer();
		mVpnProgressCancelTimer = timer;
		timer.schedule(new TimerTask(){
			// This runs on the Timer's own background thread, not the main thread.
			public void run(){
    			try {		    			
		    		hideNotification(notificationId);

		    		Hotspot.hotspotLog(TAG, "VPN: cancelNotificationAfterTimeout: hideNotification was called ");   	        
    			} catch (Throwable ex) {
					Hotspot.hotspotLog(TAG, "Throwable in cancelNotificationAfterTimeout: " + ex.toString());
					Hotspot.hotspotLogStackTrace(TAG, ex);
    			} finally {
    				// The cancel is tried again even if the first attempt threw. Cancelling an id
    				// that is already gone has no effect.
    				hideNotification(notificationId);
    				timer.cancel();
    			}
		}}, timeoutInMilli);

  	}	

	
 }
