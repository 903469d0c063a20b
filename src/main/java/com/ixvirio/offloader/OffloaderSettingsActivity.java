package com.ixvirio.offloader;

import android.os.Bundle;

import com.ixvirio.offloader.standardDialogs.settings.HotspotSettingsActivity;

/**
 * The settings screen of the Offloader application: the hotspot settings, showing only those
 * that OffloaderSettingsVisibility lets through.
 */
public class OffloaderSettingsActivity extends HotspotSettingsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before HotspotSettingsActivity.onCreate, which reads the visibility.
		setSettingsVisibility(new OffloaderSettingsVisibility());
		super.onCreate(savedInstanceState);
	}
}
