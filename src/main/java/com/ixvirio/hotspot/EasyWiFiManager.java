package com.ixvirio.hotspot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * Client of HotspotService for the screens. The constructor binds the service; each call is handed
 * to its IHotspotService. While the service is not bound, or when a call fails, a neutral value is
 * returned instead: "" for strings, false, or null for lists. close() releases the binding.
 */
public class EasyWiFiManager {
	private static final String TAG = "EasyWiFiManager";

	private final Context mContext;
	private final EasyWiFiManagerCallbacks mCallbacks;
	private volatile IHotspotService mService = null;
	// True from a successful bindService until close(); callbacks are dropped once it is false.
	private volatile boolean mBound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (!mBound)
				return;
			// A null binder (the service refused the bind) leaves mService null, so every call
			// returns its neutral value.
			mService = IHotspotService.Stub.asInterface(binder);
			Hotspot.hotspotLog(TAG, "service connected" + (mService == null ? " without an interface" : ""));
			if (mCallbacks != null)
				mCallbacks.serviceConnected();
		}

		@Override
		public void onNullBinding(ComponentName name) {
			onServiceConnected(name, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			if (!mBound)
				return;
			Hotspot.hotspotLog(TAG, "service disconnected");
			if (mCallbacks != null)
				mCallbacks.serviceDisconnected();
		}
	};

	/**
	 * Binds HotspotService.
	 * @param context context to bind from
	 * @param callbacks told when the service is connected or lost; may be null
	 */
	public EasyWiFiManager(Context context, EasyWiFiManagerCallbacks callbacks) {
		mContext = context;
		mCallbacks = callbacks;
		// Set first so a connection delivered during bindService itself is not dropped.
		mBound = true;
		mBound = context.bindService(new Intent(context, HotspotService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		if (!mBound)
			Hotspot.hotspotLog(TAG, "unable to bind HotspotService");
	}

	/**
	 * Releases the binding. No callback follows, and later calls return neutral values.
	 */
	public void close() {
		mService = null;
		if (mBound) {
			mBound = false;
			mContext.unbindService(mConnection);
		}
	}

	private void failed(String call, RemoteException e) {
		Hotspot.hotspotLog(TAG, call + " failed: " + e);
	}

	public String uuid() {
		IHotspotService s = mService;
		if (s != null) {
			// an engine without a uuid answers null; callers take "" as "none"
			try { String u = s.uuid(); return u != null ? u : ""; } catch (RemoteException e) { failed("uuid", e); }
		}
		return "";
	}

	public String version() {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.version(); } catch (RemoteException e) { failed("version", e); }
		}
		return "";
	}

	public boolean canLogout() {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.canLogout(); } catch (RemoteException e) { failed("canLogout", e); }
		}
		return false;
	}

	public void login() {
		IHotspotService s = mService;
		if (s != null) {
			try { s.login(); } catch (RemoteException e) { failed("login", e); }
		}
	}

	public void logout() {
		IHotspotService s = mService;
		if (s != null) {
			try { s.logout(); } catch (RemoteException e) { failed("logout", e); }
		}
	}

	public boolean acceptTC(String ssid, String bssid) {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.acceptTC(ssid, bssid); } catch (RemoteException e) { failed("acceptTC", e); }
		}
		return false;
	}

	public boolean getEasyWiFiNetworkEnabled() {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.getEasyWiFiNetworkEnabled(); } catch (RemoteException e) { failed("getEasyWiFiNetworkEnabled", e); }
		}
		return false;
	}

	public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean blocking) {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.setEasyWiFiNetworkEnabled(enable, blocking); } catch (RemoteException e) { failed("setEasyWiFiNetworkEnabled", e); }
		}
		return false;
	}

	public void emptyPreferredList(int maxEntries, boolean keepCurrent) {
		IHotspotService s = mService;
		if (s != null) {
			try { s.emptyPreferredList(maxEntries, keepCurrent); } catch (RemoteException e) { failed("emptyPreferredList", e); }
		}
	}

	public void hideServiceNotification() {
		IHotspotService s = mService;
		if (s != null) {
			try { s.hideServiceNotification(); } catch (RemoteException e) { failed("hideServiceNotification", e); }
		}
	}

	public void showServiceNotification() {
		IHotspotService s = mService;
		if (s != null) {
			try { s.showServiceNotification(); } catch (RemoteException e) { failed("showServiceNotification", e); }
		}
	}

	public boolean credentialAdd(int cpid, String username, String password) {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.credentialAdd(cpid, username, password); } catch (RemoteException e) { failed("credentialAdd", e); }
		}
		return false;
	}

	public boolean credentialEdit(int cpid, String username, String password) {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.credentialEdit(cpid, username, password); } catch (RemoteException e) { failed("credentialEdit", e); }
		}
		return false;
	}

	public boolean credentialDelete(int cpid) {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.credentialDelete(cpid); } catch (RemoteException e) { failed("credentialDelete", e); }
		}
		return false;
	}

	/**
	 * @return the user's credentials, one Map per provider, or null when the service can't be asked
	 */
	@SuppressWarnings("rawtypes")
	public List credentialList() {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.credentialList(); } catch (RemoteException e) { failed("credentialList", e); }
		}
		return null;
	}

	/**
	 * @return the providers matching the query, one Map each, or null when the service can't be asked
	 */
	@SuppressWarnings("rawtypes")
	public List providerList(String provider) {
		IHotspotService s = mService;
		if (s != null) {
			try { return s.providerList(provider); } catch (RemoteException e) { failed("providerList", e); }
		}
		return null;
	}
}
