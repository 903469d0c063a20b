package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	private static Context mContext = null;
	private Thread mServiceThread = null;
	private static Object mThreadWaitObj = new Object();
	private Hotspot mHotspot = null;
	private VpnControllerPwf mVpnControllerPwf = null;
	private boolean mDoHotspotLogin = false;
	private boolean mDoHotspotLogout = false;

	private boolean mScanResultsAvail = false;
	private static int mCurrentStatus = -1;
	private AtomicBoolean mLocationAvail = new AtomicBoolean(false);
	private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	private boolean mServiceStopRequested = false;
	private boolean mTestNetwork = false;

	private HotspotSessionReporter mSessionReporter;
	private WiFiManager mWm = null;
	private Location mLastFix = null;
	private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);
	private boolean mDisconnectOccurred = false;
	private HotspotQoE mHotspotQoE = null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private boolean mProcessingFix = false;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mTCSsid = null;
	private String mTCBssid = null;
	private boolean mRegistrationResultPending = false;
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
	private HotspotPolicy mHotspotPolicy = null;
	private Geocoder mGeocoder = null;
	private int EWFN_CPID;
	
	HotspotMQueue mMq = null;

	private void handleWiFiStateChange() {
		/*
		 * Only react when the connectivity manager has flagged a wifi state
		 * change; the flag is cleared here.
		 */
		if(HotspotConnectivityManager.getInstance().wifiStateChanged.getAndSet(false) == true)
		{
			Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " + HotspotConnectivityManager.getInstance().getWifiState());
			//Ignore wifi state changes if curator is disabled
			if (!autoConnectEnabled()) {
				Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: curator is disabled, returning");
			} else {
				switch (HotspotConnectivityManager.getInstance().getWifiState()) {
				case WifiManager.WIFI_STATE_DISABLED:
					handleWifiDisabled();
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					handleWifiEnabled();
					break;
				}
	
				String wifiState = Settings.Secure.getString(getContentResolver(), Settings.Secure.WIFI_ON);
				// Wi-Fi counts as off if the secure setting reads "0" or the Wi-Fi manager reports
				// it disabled. Then the T&C network's blacklist entry and notifications are
				// cleared.
				if (((wifiState != null) && wifiState.equals("0"))
						|| (!mWm.isWifiEnabled())) {
					if (mTCSsid != null && mTCBssid != null) {
						deleteFromBlacklist(mTCSsid, mTCBssid);
					}
					setTCNetwork(null, null, null, 0);
	
					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();
					setClearBlacklist(true);
				}
			}
		}
	}

	private void serviceThread() {
		boolean moreWork = false;
		HotspotMQueue.HotspotMQueueMsg msg = null;

		int startId = 0;

		doStatsUpdate();

		// this loop is the heart of hotspot service, where all the
		// locations updates
		// and user input is processed and enforced
		do {
			startId = mStartId.get();
			moreWork = false;

			try {
				// compareAndSet reads and clears the flag in one step, so a change flagged while
				// handleNetworkStateChange runs stays set and is handled on the next pass.
				if (mNetworkStateChange.compareAndSet(true, false)) {
					handleNetworkStateChange();
				}

				if (mDoHotspotLogout) {
					mDoHotspotLogout = false;
					Hotspot.hotspotLog("HotspotService", "Logout");
					doHotspotLogout();
					mOutstandingThreads.incrementAndGet();
				}

				// mLoginRunning keeps a second login from starting while one is active. The
				// request flag is cleared whether or not the start succeeded, so a failed start is
				// not retried until setHotspotLogin is called again.
				if (mDoHotspotLogin && mLoginRunning == false) {
					mLoginRunning = true;
					Hotspot.hotspotLog("HotspotService", "Login");
					if (!doHotspotLogin()) {
						Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
						mLoginRunning = false;
					} else {
						mOutstandingThreads.incrementAndGet();
					}
					mDoHotspotLogin = false;
				}

				// While a registration result is pending, the test request stays set, which keeps
				// moreWork true, and it runs on a later pass. Once taken, the request is dropped
				// if the T&C has not been accepted.
				if (mTestNetwork && !mRegistrationResultPending) {
					mTestNetwork = false;
					if (getGlobalTCAccepted()) {
						Hotspot.hotspotLog("HotspotService", "Test");
						hotspotTestNetwork();
						mOutstandingThreads.incrementAndGet();
					}
				}

				// process a pending location fix on its own thread
				if (mLocationAvail.compareAndSet(true, false)) {
					Hotspot.hotspotLog("HotspotService", "Location update requested");
					// At most one processFix thread runs at a time. A request that arrives while
					// one is running is consumed here without starting another.
					if (!mProcessingFix) {
						mProcessingFix = true;
						
						Thread t = new Thread() {
							public void run() {
								try {
									Hotspot.hotspotLog("HotspotService", "Location update running");
									processFix();
									Hotspot.hotspotLog("HotspotService", "location update thread completed");
								}
								catch (Throwable t) {
									Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + t.toString());
									Hotspot.hotspotLogStackTrace("HotspotService", t);
								}
								finally {
									mProcessingFix = false;
									mOutstandingThreads.decrementAndGet();
									signalWaitObject();
								}

							}
						};

						// Count the worker before start() so the wait below cannot see zero
						// outstanding threads and block with no timeout before the worker's
						// finally decrements and signals.
						mOutstandingThreads.incrementAndGet();
						t.start();
					}
				}

				handleWiFiStateChange();
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
				Hotspot.hotspotLogStackTrace("HotspotService", e);
				// Any exception ends the loop and the thread. checkServiceThread starts a new one
				// because isAlive() is then false.
				break;
			}
			// Pending work makes the wait below a 1 s poll instead of an unbounded wait.
			if (mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin
					|| mTestNetwork || mLocationAvail.get()
					|| mNetworkStateChange.get() || HotspotConnectivityManager.getInstance().wifiStateChanged.get()) {
				moreWork = true;
			}
			try {
				/*
				 * Wait until signalled; poll every second while work or
				 * worker threads are still outstanding.
				 */
				synchronized (mThreadWaitObj) {
					// signalWaitObject sets wasSignalled before notify(), so a signal that arrives
					// while this pass is busy is not lost. Consuming it here skips the wait once.
					if (!wasSignalled.getAndSet(false)) {
						// Wait without a timeout only when nothing is flagged and no worker is
						// counted. Each worker's finally decrements and signals to end that wait.
						if (!moreWork && mOutstandingThreads.get() <= 0) {
							mThreadWaitObj.wait();
						} else {
							Hotspot.hotspotLog("HotspotService", "serviceThread: blocking 1s");
							mThreadWaitObj.wait(1000);
						}
					}
				}

			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
			} finally {
				if (startId != mStartId.get()) {
				}
			}

		} while (!mServiceStopRequested);

		// Runs after a stop request or an exception break. It enqueues a message carrying the
		// startId read at the start of the last pass.
		msg = new HotspotMQueue.HotspotMQueueMsg();
		msg.what = 2;
		msg.arg1 = startId;
		mMq.enqueue(msg);
	}

	/**
	 * synchronized so that two concurrent callers cannot both see a dead thread and start two
	 * service loops.
	 */
	private synchronized void checkServiceThread() {
		if (mServiceThread == null || !mServiceThread.isAlive()) {
			mServiceThread = new Thread() {
				public void run() {
					try {
						serviceThread();
					} catch (Throwable t) {
						Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
						Hotspot.hotspotLogStackTrace("HotspotService", t);
					}
				}
			};
			mServiceThread.start();
		}
	}

	/**
	 * Static, so it can be called from any worker. The flag is set under the same lock the loop
	 * waits on.
	 */
	public static void signalWaitObject() {
		synchronized (mThreadWaitObj) {
			wasSignalled.set(true);
			mThreadWaitObj.notify();
		}
	}

	public void setHotspotLogin(String reason) {
		String msg;

		Date now = new Date();
		msg = String.format("setHotspotLogin @ %s : %s", now.toString(), reason);
		Hotspot.hotspotLog("HotspotService", msg);

		// Instead of logging in, hide the notification when CVN is disabled, auto-connect is off,
		// or passive mode is on with policy "passive" equal to 2.
		if (cvnDisabled() 
				|| !autoConnectEnabled()
				|| (passiveMode()
						&& mHotspotPolicy. getValueInteger("passive") == 2)) {
			
			HotspotNotificationManager.getInstance().hideNotification(true);
			
		} else {
			mDoHotspotLogin = true;
		}
	}

	private void setHotspotLogout() {
		if (!cvnDisabled()) {
			mDoHotspotLogout = true;
		}
	}

	private void setTestNetwork() {
		if (getRegState() != 151) {
			mTestNetwork = true;
		}
	}

	private void setDisconnectOccurred() {
		Hotspot.hotspotLog("HotspotService", "setDisconnectOccurred: Canceling periodic login");
		cancelPeriodicLogin();

		if (!cvnDisabled()) {
			if (mHotspotQoE != null) {
				mHotspotQoE.resetQosScore();
			}
			mDisconnectOccurred = true;
		}
	}

	/*
	 * scan result related public methods
	 */
	public boolean scanResultsAvail() {
		return mScanResultsAvail;
	}

	public void setScanResultsAvail() {
		mScanResultsAvail = true;
	}

	public void setScanResultsUnavail() {
		mScanResultsAvail = false;
	}

	private void setProfileUpdate() {
		if (!cvnDisabled()) {
			if (autoConnectEnabled()) {
				Hotspot.hotspotLog("HotspotService", String.format("scheduling profile update"));

				HotspotProfileUpdateTask.scheduleIfNecessary();
			}
		}
	}

	private void setLocationAvail() {
		if (!cvnDisabled()) {
			mLocationAvail.set(true);
		}
	}

	private void processFix() {
		if (mLastFix != null) {
			long age = System.currentTimeMillis() - mLastFix.getTime();
			// Fixes older than 60 s are discarded. For example, a fix taken 90 s ago has age 90000
			// > 60000 and is not reported.
			if (age > 60000L) {
				Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
			} else {
				Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
				buildLocationReport(getFilteredScanResults());
			}
		}
	}


	/**
	 * Accepts a new location unless it is within 10 meters of the last fix,
	 * and resolves the policy name for it on a separate thread.
	 */
	public void setFix(Location l) {
		Hotspot.hotspotLog("HotspotService", "set fix " + l);
		
			if (mLastFix != null) {
				float dist = l.distanceTo(mLastFix);
				// Written as !(dist >= 10) so a NaN distance is also treated as too close. A move
				// of 9.5 m is ignored, but the loop is still woken.
				if (!(dist >= 10.0f)) {
					signalWaitObject();
					return;
				}
			}
			mLastFix = l;

			Thread t = new Thread() {
				public void run() {
					try {
						List<Address> addrs = mGeocoder.getFromLocation(
								mLastFix.getLatitude(), mLastFix.getLongitude(),
								1);
						// Only one result is requested. Zero results fall back to the "default"
						// policy name.
						if (addrs.size() != 1) {
							mHotspotPolicy.setPolicyName("default");
							Hotspot.hotspotLog("HotspotService",
									"setting policy name: default");
						} else {
							Address a = (Address) addrs.get(0);
							mHotspotPolicy.setPolicyName(a.getLocality()
									+ ", " + a.getAdminArea());
							Hotspot.hotspotLog("HotspotService",
									"setting policy name: " + a.getLocality()
											+ ", " + a.getAdminArea());
						}
					} catch (Exception e) {
						Hotspot.hotspotLog("HotspotService",
								"geocoder exception: " + e);
					} finally {
						// Location processing is flagged after the geocoder attempt whether it
						// succeeded or threw.
						if(mLastFix != null) {
							setLocationAvail();
						}
						mOutstandingThreads.decrementAndGet();
						signalWaitObject();
					}
				}
			};
			
			// Counted before start() for the same reason as the location thread in serviceThread.
			mOutstandingThreads.incrementAndGet();
			t.start();
		
	}

	private final Intent processCompleteRegistrationState() {
		Intent intent;
		mSessionReporter.setRegistration(true);

		/* save the device id in preferences */
		SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor se = sp.edit();
		se.putString("device-id", HotspotService.getDeviceId(mContext));
		se.commit();

		mHotspot.hotspotDisconnect(false);

		setSignupComplete(true);

		/*
		 * download the config plist, retrying up to 3 times
		 */
		Thread t = new Thread() {
			// At most 3 download attempts. After each failure it sleeps 120 s, so the worst case
			// is 3 failures plus 3 sleeps, about 6 min. Hotspot.syncObj is held only during
			// doConfigUpdate, not during the sleep. An interrupt ends the retries.
			private void update(int attempt) throws InterruptedException {

				if (attempt <= 0) {
					Hotspot.hotspotLog("HotspotService", "Exceeded [3] attempts to download the plist");
				} else {
					synchronized (Hotspot.syncObj) {
						if (mHotspot.doConfigUpdate()) {
							//Success case: doConfigUpdate is successful
							return;
						}
					}
					sleep(120000L);
					Hotspot.hotspotLog("HotspotService", "Attempting to re-down load plist");
					update(attempt - 1);
				}
			}

			@Override
			public void run() {
				try {
					update(3);
				} catch (InterruptedException e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};

		mOutstandingThreads.incrementAndGet();
		t.start();


		mRegistrationResultPending = false;

		runSchedulerNow(true);

		intent = new Intent("com.ixvirio.hotspot.deviceRegistered");
		return intent;
	}

	private void registrationStateChanged(String newRegistrationStatus) {
		String uname;
		String password;
		String pn;
		Intent intent = null;

		String registered = newRegistrationStatus;

		Hotspot.hotspotLog("HotspotService", "Now Registered: " + registered);

		/* record registered state in preferences */
		SharedPreferences prefs = getSharedPreferences("hotspot", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		saveString(prefedit, "registration-status", registered);
		prefedit.commit();

		// A null status releases the pending registration only while blackhole avoidance is
		// running and its state is neither inactive nor idle.
		if (registered == null) {
			Blackhole bha = Blackhole.getInstance();

			if((bha.isBlackholeAvoidanceRunning())) {
				com.ixvirio.hotspot.bha.state.State blackholeState = bha.getContext().getBlackholeState();
				if(!blackholeState.isInactive() && !blackholeState.isIdle() ) {
					mSessionReporter.setRegistration(false);
					setSignupComplete(false);
					mRegistrationResultPending = false;
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		} else if (registered.equals("complete")) {
			intent = processCompleteRegistrationState();
		} else if (registered.equals("unknown")) {
			mSessionReporter.setRegistration(false);

			intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
			setSignupComplete(false);

			mRegistrationResultPending = false;

			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
		} else if (registered.equals("pending")) {
			mSessionReporter.setRegistration(false);
			{
				/*
				 * account setup only continues once the EULA is accepted
				 */
				if (getGlobalTCAccepted() == false) {
					// Each exit that ends a pending registration clears the flag, decrements
					// mOutstandingThreads and signals, all three together. Otherwise the service
					// loop keeps polling every second.
					Hotspot.hotspotLog("HotspotService", "doAutoSignup: EULA not accepted, stop at pending");
					mRegistrationResultPending = false;
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
					return;
				}
			}

			uname = getAutoSignupUsername(mContext);
			if (uname == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}

			uname = uname + ResourceHelper.getString(mContext, "auto_signup_username_suffix");

			password = getAutoSignupPassword(mContext);
			if (password == null) {
				Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}
			Hotspot.hotspotLog("HotspotService", "doAccountSetup - registration pending - resume account setup");

			// Creation is attempted only when the existence check returns nonzero. It fails only
			// if both calls return nonzero.
			if ((mHotspot.hotspotAccountExists(uname, password) != 0)
					&& (mHotspot.hotspotAccountCreate(uname, password, false) != 0)) {
				/* adding or creating account failure */
				Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
			if (mHotspot.hotspotAccountAddDevice() == false) {
				/* adding device failure */
				Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
				return;
			}

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
			if (!cvnDisabled()) {
				if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) == false) {
					/* adding CPID failure */
					Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
					mRegistrationResultPending = false;
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
					return;
				}
			}
			else {
				Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
			}

			if( isVpnPolicyEnabled() ) {
				// registerForVpn does its own pending and count cleanup when it returns false. A
				// failed VPN add on the server still returns true, so setup continues.
				if( !registerForVpn() ) {
					return;
				}
			}
			Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

			// The check on the flag releases the count at most once for this registration.
			if (mRegistrationResultPending) {
				mRegistrationResultPending = false;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
			}
			doHotspotRegister(this.getRegState());

			setSignupComplete(true);

			mSessionReporter.resetStats();
			boolean secure = false;
			try {
				secure = this.isCurrentConnectionSecure();
			}
			catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
			}
			
			mSessionReporter.updateSessionStartValues(
					System.currentTimeMillis() / 1000,
					new SSID(mCurrentSsid, mCurrentBssid, secure),
					secure,
					false, isMobile4G(mContext));

			// Login is triggered only when the status is neither 1 nor 7 and Wi-Fi is connected.
			if (mCurrentStatus != 1
					&& mCurrentStatus != 7) {
				WifiInfo mWifiInfo = mWm.getConnectionInfo();
				if (HotspotRadioControl.isWifiConnected(mContext, mWifiInfo)) {
					setHotspotLogin("Account Setup");
				}
			}

			Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");


			// save a hash of the phone number if it is available
			pn = getPhoneNumber(mContext);
			if (pn != null) {
				SharedPreferences.Editor spe = getSharedPreferences("hotspotservice", 0).edit();
				// Only an MD5 hash of the phone number is stored.
				spe.putString("pnhash", HotspotUtil.md5(pn));
				spe.commit();
			}

			intent = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
			intent.putExtra("status", true);

			if (HotspotRadioControl.isWifiConnected(mContext, null) == false) {
				HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

				String message = ResourceHelper.getString(mContext, "wifi_not_connected");
				int icon = ResourceHelper.getId(mContext, "status_offline");
				postServiceNotification(message, icon, 0);

				hnm.hideTCNotification();
				hnm.hidePostLoginNotification();
			} else {
				if (HotspotDB.databaseFileExists(this) == false) {
					Hotspot.hotspotLog("HotspotService", "doAccountSetup: starting profile database download");
					HotspotDB.setupDatabase(this);
				}
			}

			/*
			 * let the auto credential handler complete its initial setup
			 */
			HotspotAutoCredentialHandler.getInstance().handleInitialSetup();

			Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");

			try {
				doDbUpdateCheck();
			} catch (Exception e){
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
		}
		if (intent != null) {
			//Deliver only to receivers in this package
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}

	private boolean registerForVpn() {
		boolean rStatus = true;

		String vpnUsername = null;
		String vpnPassword = null;
		String urlEncodedVpnUsername = null;

		Hotspot.hotspotLog("HotspotService", "doAccountSetup 3(b) - VPN");
		String userCode = mHotspot.hotspotGetUserCode();
		
		/*
		 * If failed to get userCode, then setup failure
		 */
		if (userCode == null) {
			Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
			Hotspot.hotspotLog("HotspotService", "hotspotGetUserCode failed");
			mRegistrationResultPending = false;
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
			rStatus = false;
		} else {
			//userCode is obtained successfully, create vpnUserName and vpnPassword
			Hotspot.hotspotLog("HotspotService", "VPN: userCode = " + userCode);
			vpnUsername = generateVPNUsername(userCode);
			vpnPassword = generateVPNPassword();

			Hotspot.hotspotLog("HotspotService", "VPN: vpnUsername = " + vpnUsername);
			try {
				// URL-encoding turns '@' into "%40". The encoded name goes to the account call,
				// and the raw name goes to the VPN controller. If encoding throws, the value stays
				// null.
				urlEncodedVpnUsername = URLEncoder.encode(vpnUsername, "UTF-8");
			} 
			catch (Exception e ) {
				e.printStackTrace();
			}
			
			Hotspot.hotspotLog("HotspotService", "VPN: urlEncodedVpnUsername = " + urlEncodedVpnUsername);

			if( mHotspot.hotspotAccountAddVpn(urlEncodedVpnUsername, vpnPassword) == false )
			{
				Hotspot.hotspotLog("HotspotService", "WARNING: hotspotAccountAddVpn failed");
			}
			else
			{
				mVpnControllerPwf.vpnInitialiseAndRegister(vpnUsername, vpnPassword);
				setVpnRegistered(true);
			}
		}
		return rStatus;
	}
	
	private String generateVPNUsername(String userCode)
	{
		// Derived from the user code, so the same code always yields the same VPN username.
		String vpnUsername = HotspotUtil.md5(userCode) + "@safetynet.lan";
		return vpnUsername;
	}

	private String generateVPNPassword()
	{
		long rand = HotspotUtil.generateRandom(12);
		// The password is the decimal string of the value returned by
		// HotspotUtil.generateRandom(12).
		String vpnPassword = Long.toString(rand);
		return vpnPassword;
	}
	
}
