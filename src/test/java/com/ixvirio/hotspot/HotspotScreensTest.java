/*
 * Checks two screens under Robolectric. The rating activity must show an alert dialog with the
 * resource title and message. The venue message settings must show the enabled and sound
 * preferences, with the checkbox on and the stored sound default matching the one the venue
 * messages read.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating dialog and the venue message settings. */
@RunWith(RobolectricTestRunner.class)
public class HotspotScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test starts without a service singleton left by an earlier test, and with the app's
		// resources registered as the app's start does.
		LicensedService.reset();
		HotspotResources.init(ctx);
	}

	@Test
	public void ratingAsksForARating() {
		Robolectric.buildActivity(HotspotRatingActivity.class).setup();
		// Runs work posted to the main looper, such as showing the dialog, before the latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(ctx.getString(R.string.rating_dialog_title), shadowOf(d).getTitle());
		assertEquals(ctx.getString(R.string.rating_dialog_message), shadowOf(d).getMessage());
	}

	@Test
	public void venueSettingsShowWhatThePolicyLetsTheUserSet() throws Exception {
		// The settings activity is built only once a service with its policy exists.
		LicensedService.create();

		PreferenceActivity a = Robolectric.buildActivity(VenueMessageSettingsActivity.class).setup().get();

		CheckBoxPreference enabled = (CheckBoxPreference) a.findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED);
		assertEquals(ctx.getString(R.string.pref_venue_message_enabled_title), enabled.getTitle());
		assertTrue(enabled.isChecked());
		assertEquals(ctx.getString(R.string.pref_venue_message_sound_title),
				a.findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND).getTitle());
		// the defaults it shows are the ones the venue messages read
		assertEquals("content://settings/system/notification_sound", ctx.getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, 0)
				.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, null));
	}
}
