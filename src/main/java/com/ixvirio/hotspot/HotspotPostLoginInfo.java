/*
 * Keeps the most recent post-login message, title and URL in memory and also saves them to shared
 * preferences through HotspotService, so restorePostLoginInfo can load them back later.
 * setPostLoginInfo both sets and saves the three values, while setAll and the single setters
 * change only the in-memory copy.
 */
package com.ixvirio.hotspot;

import android.content.SharedPreferences;

public class HotspotPostLoginInfo {
	// Last post login message - message, title and URL
	private static final String LAST_POSTLOGIN_MESSAGE = "last-postlogin-msg";
	private static final String LAST_POSTLOGIN_TITLE = "last-postlogin-title";
	private static final String LAST_POSTLOGIN_URL = "last-postlogin-url";
	private String 	mLastPostLoginMessage = null;
	private String 	mLastPostLoginTitle = null;
	private String 	mLastPostLoginURL = null;

	/**
	 * The editor returned by each saveString call is passed into the next one, starting from null,
	 * and only the final call passes true, so all the writes share one editor.
	 */
	public void setPostLoginInfo(String msg, String title, String url) {
		setMessage(msg); 
		setTitle(title); 
		setURL(url); 
		//
		// save to shared preferences
		//
		SharedPreferences.Editor spEditor = null;
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_MESSAGE, msg, spEditor, false);
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_MESSAGE, msg, spEditor, false);
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_TITLE, title, spEditor, false);
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_URL,url, spEditor, true);
	}
	
	/**
	 * A key that was never saved reads back as null, which leaves the matching field null.
	 */
	public void restorePostLoginInfo() {
		setMessage(HotspotService.getInstance().getShared(LAST_POSTLOGIN_MESSAGE, (String)null));
		setTitle(HotspotService.getInstance().getShared(LAST_POSTLOGIN_TITLE, (String)null));
		setURL(HotspotService.getInstance().getShared(LAST_POSTLOGIN_URL, (String)null));
	}
	
	public String getMessage() {
		return mLastPostLoginMessage;
	}
	public void setMessage(String mLastPostLoginMessage) {
		this.mLastPostLoginMessage = mLastPostLoginMessage;
	}
	public String getTitle() {
		return mLastPostLoginTitle;
	}
	public void setTitle(String mLastPostLoginTitle) {
		this.mLastPostLoginTitle = mLastPostLoginTitle;
	}
	public String getURL() {
		return mLastPostLoginURL;
	}
	public void setURL(String mLastPostLoginURL) {
		this.mLastPostLoginURL = mLastPostLoginURL;
	}
	public void setAll(String msg, String title, String url) {
		setMessage(msg);
		setTitle(title);
		setURL(url);
	}
	
	
	
	
}
