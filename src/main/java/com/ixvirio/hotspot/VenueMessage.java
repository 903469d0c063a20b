/*
 * Shows a venue's post-login message as a notification and remembers which network it was shown
 * for. refreshPostLoginMessage asks the hotspot layer for a raw message for a network, splits it
 * into text, title and URL, and hands it to HotspotNotificationManager. It then stores the current
 * SSID and BSSID in the settings bundle, so lastSsidMatchesCurrent and lastBssidMatchesCurrent can
 * later tell whether the device is still on that network. featureEnabled consults the policy first
 * and uses the user's saved choice only when the policy lets the user set it. The sound and the
 * notification posted by DownloadFile both depend on featureEnabled.
 */
package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VenueMessage {
	private static final String TAG = "VenueMessage";
	public static final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";
    public static final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";
    public static final String KEY_VENUE_FEATURE_ENABLED = "venue_feature_enabled";
    public static final String SETTINGS_BUNDLE = "venuemessagesettings";
    private static final String KEY_VENUE_LAST_SSID = "venue_last_ssid";
	private static final String KEY_VENUE_LAST_BSSID = "venue_last_bssid";
    
    
    
    /**
     * Bound to the main looper, so the Runnable posted by showNotificationIcon creates and
     * executes its AsyncTask on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Evaluated once, when the class is first initialized, by asking the running HotspotService
     * for its context. Every static helper that reads or writes the settings bundle uses it.
     */
    private static final Context appCtx = HotspotService.getInstance().getContext();
	
    private static String getLastSsid() {
    	final SharedPreferences prefs = appCtx.getSharedPreferences(
    			SETTINGS_BUNDLE,
    			Activity.MODE_PRIVATE);    	
    	// Defaults to an empty string when nothing has been stored yet.
    	return prefs.getString(KEY_VENUE_LAST_SSID, "");
    }
    
    private static String getLastBssid() {
    	final SharedPreferences prefs = appCtx.getSharedPreferences(
    			SETTINGS_BUNDLE,
    			Activity.MODE_PRIVATE);    	
    	return prefs.getString(KEY_VENUE_LAST_BSSID, "");
    }
    
    public static boolean lastSsidMatchesCurrent() {
    	String lastssid = getLastSsid();
    	String currssid = HotspotService.getInstance().getCurrentSsid();
    	// lastssid is never null because of the default, so equals is safe to call on it. A null
    	// current SSID simply compares as false.
    	return lastssid.equals(currssid);
    }
    
    public static boolean lastBssidMatchesCurrent() {
    	String lastbssid = getLastBssid();
    	String currbssid = HotspotService.getInstance().getCurrentBssid();
    	return lastbssid.equals(currbssid);
    }
    
    private static void setLastSsid(String new_ssid) {
    	SharedPreferences prefs = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(KEY_VENUE_LAST_SSID, new_ssid);
        // commit writes synchronously, so a read right after this call sees the new value.
        spe.commit();
    }
    
    private static void setLastBssid(String new_ssid) {
    	SharedPreferences prefs = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(KEY_VENUE_LAST_BSSID, new_ssid);
        spe.commit();
    }
    
    /**
     * Records whatever network the service reports at this moment. refreshPostLoginMessage calls
     * this and setLastBssid after handling a message.
     */
    private static void setLastSsid() {
    	String current_ssid = HotspotService.getInstance().getCurrentSsid();
    	setLastSsid(current_ssid);
    }
    
    private static void setLastBssid() {
    	String current_ssid = HotspotService.getInstance().getCurrentBssid();
    	setLastBssid(current_ssid);
    }
    
	/**
	 * Fetches a PNG named after an image id into the cache directory in the background, then
	 * builds and posts the post-login notification on the UI thread. doInBackground returns 1 to
	 * request the default icon (feature off, or no id), 2 once the file is written, and -1 on any
	 * exception. onPostExecute treats both 1 and -1 as "use the defaultIcon resource".
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Integer> {
		private String outputFileName;
		private String imageId;
		private Context appCtx;
		private String msg;
		private String title;
		private String url;
		private int defaultIcon;
		private String tmpDir;
		
		public DownloadFile(
				Context appCtxIn,
				String msgIn,
				String titleIn,
				String urlIn,
				int defaultIconIn,
				String tmpDirIn) {
			appCtx = appCtxIn;
			msg=msgIn;
			title=titleIn;
			url=urlIn;
			defaultIcon=defaultIconIn;
			tmpDir=tmpDirIn;
		}
		@Override
	     protected Integer doInBackground(String... iid) {
		   try {
			  Hotspot.hotspotLog(TAG,"in doInBackground");
			  
			  imageId = iid[0];
			  //if not enable, we should not download image
			  boolean enabled = VenueMessage.featureEnabled(appCtx);
			  if (enabled == false) {
				  return 1;
			  }

			  //if image id is empty, we treat it using default icon
			  if (imageId == null || imageId.length()==0)
				  return 1;
			  Hotspot.hotspotLog(TAG,"image ID="+new String(imageId));
			  // The host comes from the VENUEAPI resource string. For id "abc", the request is for
			  // /abc.png on that host, and the file is written as tmpDir + "/abc.png".
			  URL url = new URL("http://"+ResourceHelper.getString(appCtx, "VENUEAPI")+"/"+iid[0]+".png");
		      URLConnection connection = url.openConnection();
		      connection.connect();		      
		      outputFileName = tmpDir+"/"+iid[0]+".png";
		      Hotspot.hotspotLog(TAG, outputFileName);
		      // download the file
		      InputStream input = new BufferedInputStream(url.openStream());
		      OutputStream output = new FileOutputStream(outputFileName);

		      // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
		      byte data[] = new byte[1024];
		      int count;
		      while ((count = input.read(data)) != -1) {
		         output.write(data, 0, count);
		      }
		      
		      output.flush();
		      output.close();
		      input.close();
		   } catch (Exception e) {
			   Hotspot.hotspotLog(TAG, e.toString());
			   return -1;
		   }
		   
		   return 2;
		}
		
		@Override
		 protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
	    protected void onPostExecute(Integer result) {
			Hotspot.hotspotLog(TAG,"in onPostExecute");
			Hotspot.hotspotLog(TAG,"result = " + result.toString());
			
			int smallIcon = defaultIcon;
			Bitmap largeIcon;
			if (result.intValue()==1) {
				 largeIcon = BitmapFactory.decodeResource(appCtx.getResources(), defaultIcon);
			} else if (result.intValue() == 2) {
				// Only reached when doInBackground returned 2, so outputFileName points at the
				// file just written.
				largeIcon = ((BitmapDrawable) Drawable.createFromPath(outputFileName)).getBitmap();
			} else 
				largeIcon =  BitmapFactory.decodeResource(appCtx.getResources(), defaultIcon);
			
			PendingIntent pi = null;
			// With a URL, tapping the notification opens it through ACTION_VIEW. Without one, a
			// broadcast limited to this package with a do-nothing action is used, so the
			// notification still carries a PendingIntent.
			if (url != null) {
			   Intent ni = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			   ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   pi = PendingIntent.getActivity(appCtx, 0, ni, 0);
			} else {
			   Intent ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
			   ni.setPackage(appCtx.getPackageName());
			   pi = PendingIntent.getBroadcast(appCtx, 0, ni, 0);
			}
			
			// Falls back to the app_name resource string when no title was supplied.
			if (title == null) 
				title = ResourceHelper.getString(appCtx, "app_name");

			Notification n = HotspotNotificationManager.getInstance().createNotification(
					title,
					smallIcon,
					largeIcon,
					msg,
					pi);
			
			Hotspot.hotspotLog(TAG, "feature enabled: " + featureEnabled(appCtx));
			  
			//if enabled, we should play sound
			boolean enabled = VenueMessage.featureEnabled(appCtx);
			if (enabled) {
				final SharedPreferences prefs = appCtx.getSharedPreferences(
						SETTINGS_BUNDLE,
						Activity.MODE_PRIVATE);
				
				HotspotService hs = HotspotService.getInstance();
				if (hs != null) {
					HotspotPolicy policy = hs.getHotspotPolicy();
					if (policy != null) {
						// Sound is allowed when the user may set venue-message-quiet, or when the
						// policy fixes it to false. Example: not user-settable and policy value
						// true gives playSound false, so the notification is silent. When allowed,
						// the saved URI is attached only if it is non-empty.
						boolean playSound = false; 
						if (policy.isUserSettable("venue-message-quiet") ==true) {
							playSound = true;
						} 
						
						if (policy.isUserSettable("venue-message-quiet") == false &&
							policy.getValueBoolean("venue-message-quiet") == false) {
							playSound = true;
						}
						
						if (playSound) {
							String soundUri = prefs.getString(KEY_VENUE_MESSAGE_SOUND, "");
							if (soundUri.length() > 0) {
							    try {
							    	n.sound = Uri.parse(soundUri);
							    } catch (Exception e) {
							    }
							}
						}
					}
				}
			}
			
			NotificationManager notificationMgr =(NotificationManager)
		     appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posted only when the feature is enabled. Using POST_LOGIN_NOTIFICATION_ID replaces
			// any earlier post-login notification with the same id.
			if (enabled)
			   notificationMgr.notify(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID, n);
		}
	}
		
	/**
	 * If the policy marks venue-feature-enabled as user-settable, the saved venue_message_enabled
	 * value decides, defaulting to true when never saved. Otherwise the policy's own value
	 * decides.
	 */
	public static boolean featureEnabled(Context appCtx) {
		HotspotPolicy p = HotspotService.getInstance().getHotspotPolicy();
	    boolean enabled;
	    if (p.isUserSettable("venue-feature-enabled")) {
		   SharedPreferences Settings = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Activity.MODE_PRIVATE);
		   enabled = Settings.getBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, true);
	    } else {
		   enabled = p.getValueBoolean("venue-feature-enabled");
	    }
		return enabled;
	}
	
	/**
	 * Plays the saved sound once, and only when the feature is enabled and a sound URI is saved.
	 * Any exception is logged and swallowed.
	 */
	public static void playNotification(Context appCtx) {
	    try {
	    	boolean enabled = featureEnabled(appCtx);
			if (enabled == true) {
				final SharedPreferences prefs = appCtx.getSharedPreferences(
						SETTINGS_BUNDLE,
						Activity.MODE_PRIVATE);
						
				String name = prefs.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, "");
            	Hotspot.hotspotLog(TAG, "playing: "+name);
            	if (name.length() > 0) {
            	    Uri notification = Uri.parse(name);
		    Ringtone r = RingtoneManager.getRingtone(appCtx, notification);
		    r.play();
            	}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, e.toString());
		}
	}
	
	/**
	 * Proceeds only when both the current SSID and BSSID are non-null and non-empty. Otherwise
	 * nothing is shown and the stored network is left unchanged.
	 */
	public static void refreshPostLoginMessage(boolean assertDifferent) {
		String ssid = HotspotService.getInstance().getCurrentSsid();
		String bssid = HotspotService.getInstance().getCurrentBssid();
		if(ssid!= null && bssid!= null && !ssid.equals("") && !bssid.equals(""))
			refreshPostLoginMessage(new SSID(ssid), bssid, assertDifferent);
	}
	
	/**
	 * Re-shows the post-login info already held by the service, with the post_login_icon resource,
	 * without asking the hotspot layer again.
	 */
	public static void replayLastPostLoginInfo()
	{
		HotspotPostLoginInfo i = HotspotService.getInstance().mPostLoginInfo;
		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		hnm.displayPostLoginNotification(i.getMessage(), i.getTitle(), i.getURL(),
				ResourceHelper.getId(appCtx, "post_login_icon"));
	}

	public static void refreshPostLoginMessage(SSID ssid, String bssid, boolean assertDifferent)
	{		
		HotspotService hsd = HotspotService.getInstance(); 
		String rawmsg = hsd.getHotspot().hotspotGetPostLoginMessage(ssid.getBytes(), bssid);
		HotspotPostLoginInfo lastPostLoginInfo = hsd.mPostLoginInfo;
	    if(rawmsg != null && rawmsg.length() > 0)
		{
	    	String title = null, msg = null, url = null;
	    	try
	    	{
		    	// The raw message is split on the \001 control character. Field 0 is the text and
		    	// field 1 is the URL; any further fields are ignored. Example: "Cafe:
		    	// Welcome\001U" gives title "Cafe", text "Welcome" and URL "U".
		    	String [] elements = rawmsg.split("\001");
		    	if(elements != null)
		    	{
		    		if(elements.length > 0)
		    			msg = elements[0];
		    		if(elements.length > 1)
		    			url = elements[1];		    		
		    	}
		    	if (msg != null)
		    	{
		    		// Text before the first ": " becomes the title and the rest becomes the
		    		// message. Without that separator, the SSID is used as the title.
		    		int idx = msg.indexOf(": ");
		    		if (idx >= 0)
		    		{
		    			title = msg.substring(0, idx);
		    			msg = msg.substring(idx + 2);
		    		}
		    		else
		    			title = ssid.toString();
		    		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		    		// Shown unconditionally when no earlier info exists, and always when
		    		// assertDifferent is false. With assertDifferent, it is shown only if some
		    		// earlier non-null field differs from the new one; an earlier null field never
		    		// counts as different.
		    		if(lastPostLoginInfo.getMessage() == null && lastPostLoginInfo.getTitle() == null && lastPostLoginInfo.getURL() == null)
		    			hnm.displayPostLoginNotification(msg, title, url,
	    					ResourceHelper.getId(appCtx, "post_login_icon"));
		    		else if(assertDifferent)
		    		{
		    			if(((lastPostLoginInfo.getMessage() != null && !lastPostLoginInfo.getMessage().equals(msg)) 
		    					|| (lastPostLoginInfo.getTitle() != null && !lastPostLoginInfo.getTitle().equals(title)))
		    			|| (lastPostLoginInfo.getURL() != null && !lastPostLoginInfo.getURL().equals(url)))
		    				hnm.displayPostLoginNotification(msg, title, url,
		    					ResourceHelper.getId(appCtx, "post_login_icon"));	    			
		    		}
		    		else
		    			hnm.displayPostLoginNotification(msg, title, url,
	    					ResourceHelper.getId(appCtx, "post_login_icon"));		    		
		    		// The network is recorded whenever a message was parsed, even if
		    		// assertDifferent suppressed the notification.
		    		setLastSsid();
			    	setLastBssid();
			    }
	    	}
	    	catch(Exception e)
	    	{
	    		// An exception here skips the setLastSsid and setLastBssid calls, so the stored
	    		// network keeps its earlier value.
	    		Hotspot.hotspotLog(TAG, "Exception processing DNS message: " + rawmsg + " => " + e.toString());
	    	}
		}
	    else
	    	Hotspot.hotspotLog(TAG, "Null/zero length venue message from server");
	}
	
	/**
	 * Posts to the main thread a task that starts DownloadFile with the cache directory. The id
	 * handed to doInBackground is pVenueId, which is null here, so the task returns 1 and the
	 * default icon is used.
	 */
	public void showNotificationIcon(
			final Context appCtx, 
			final String venueId, 
			final String msg,
			final String title,
			final String url,
			final int defaultIcon)
	{
	    final String tmpDir = appCtx.getCacheDir().toString(); 
		mHandler.post(new Runnable() {
			  public void run() {
				  String pVenueId = null;
				  DownloadFile dldFile = new DownloadFile(
							appCtx,
							msg,
							title,
							url,
							defaultIcon,
							tmpDir
							);
				  dldFile.execute(pVenueId);
			  }
		});
	}
	
	/**
	 * Removes the post-login notification by the same id that DownloadFile and the notification
	 * manager post it under. The settings screen calls this when the user turns the feature off.
	 */
	public static void hideNotificationIcon() {
        HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
        hnm.hideNotification(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID);
    }
}
