package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

/**
 * Adds the credentials that need no user input by itself: the providers (cpids) listed in the
 * policy string "auto-add-credentials" (comma separated) are added to the account with an empty
 * username and password once signup is complete. A credential that could not be added is tried
 * again on the next network up; one dropped from the policy is deleted again. The cpids added
 * so far are kept in the "hotspotservice" preferences.
 */
public final class HotspotAutoCredentialHandler {
	private static final String TAG = "HotspotAutoCredentialHandler";

	private static final String POLICY_KEY = "auto-add-credentials";
	private static final String PREF_ADDED = "auto-added-credentials";

	private static final HotspotAutoCredentialHandler mInstance = new HotspotAutoCredentialHandler();

	private HotspotAutoCredentialHandler() {
	}

	public static HotspotAutoCredentialHandler getInstance() {
		return mInstance;
	}

	/** The cpids the policy adds automatically; empty when it names none. */
	public Set<Integer> getAutoAddCredentials(HotspotPolicy policy) {
		Set<Integer> cpids = new TreeSet<Integer>();
		String list = (policy != null) ? policy.getValueString(POLICY_KEY) : null;
		if (list != null) {
			for (String s : list.split(",")) {
				try {
					cpids.add(Integer.valueOf(s.trim()));
				} catch (NumberFormatException e) {
					if (s.trim().length() > 0) {
						Hotspot.hotspotLog(TAG, "ignoring cpid '" + s + "'");
					}
				}
			}
		}
		return cpids;
	}

	/** Called once the account is set up: adds the policy's credentials. */
	public void handleInitialSetup() {
		addMissing();
	}

	/** Retries the credentials not added yet. */
	public void handleNetworkUp() {
		addMissing();
	}

	/** Deletes the added credentials the new policy no longer lists, then adds its new ones. */
	public synchronized void handlePolicyChange(HotspotPolicy oldPolicy) {
		HotspotService service = HotspotService.getInstance();
		if (service == null || service.getHotspot() == null) {
			return;
		}
		Set<Integer> current = getAutoAddCredentials(service.getHotspotPolicy());
		Set<Integer> added = loadAdded(service.getContext());
		for (Integer cpid : getAutoAddCredentials(oldPolicy)) {
			if (!current.contains(cpid) && added.contains(cpid)) {
				Hotspot.hotspotLog(TAG, "removing auto credential " + cpid);
				if (service.getHotspot().hotspotCredentialDelete(cpid)) {
					added.remove(cpid);
				}
			}
		}
		saveAdded(service.getContext(), added);
		addMissing();
	}

	private synchronized void addMissing() {
		HotspotService service = HotspotService.getInstance();
		if (service == null || service.getHotspot() == null || !HotspotService.isSignupComplete(service.getContext())) {
			return;
		}
		Set<Integer> added = loadAdded(service.getContext());
		boolean changed = false;
		for (Integer cpid : getAutoAddCredentials(service.getHotspotPolicy())) {
			if (!added.contains(cpid)) {
				boolean ok = service.getHotspot().hotspotCredentialAdd(cpid, null, null);
				Hotspot.hotspotLog(TAG, "adding auto credential " + cpid + ": " + ok);
				if (ok) {
					added.add(cpid);
					changed = true;
				}
			}
		}
		if (changed) {
			saveAdded(service.getContext(), added);
		}
	}

	private static Set<Integer> loadAdded(Context context) {
		Set<Integer> added = new TreeSet<Integer>();
		String s = prefs(context).getString(PREF_ADDED, "");
		for (String cpid : s.split(",")) {
			if (cpid.length() > 0) {
				added.add(Integer.valueOf(cpid));
			}
		}
		return added;
	}

	private static void saveAdded(Context context, Set<Integer> added) {
		StringBuilder sb = new StringBuilder();
		for (Integer cpid : added) {
			sb.append(sb.length() > 0 ? "," : "").append(cpid);
		}
		prefs(context).edit().putString(PREF_ADDED, sb.toString()).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}
}
