/*
 * Checks the dialog shown for a hotspot portal's terms, which is built from a bundle holding url,
 * msg, ssid and bssid, and the activity that loads the terms page at that url. open() builds an
 * activity with the given intent and idles the main looper, so its dialog shows before it is read.
 * The first test follows the dialog's read-terms link to the page activity, and the second checks
 * that page on its own.
 */
package com.ixvirio.offloader.standardDialogs.portalTnC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The terms of a hotspot's portal: the dialog the service raises, and the page of its terms. */
@RunWith(RobolectricTestRunner.class)
public class PortalTermsScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		LicensedService.reset();
		HotspotResources.init(ctx);
	}

	private static Activity open(Class<? extends Activity> c, Intent i) {
		Activity a = Robolectric.buildActivity(c, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void termsDialogNamesTheHotspotAndOpensItsTerms() {
		// The four values travel together as one Bundle extra named "bundle".
		Bundle b = new Bundle();
		b.putString("url", "https://portal.example.com/terms");
		b.putString("msg", "Free Wi-Fi for customers");
		b.putString("ssid", "43616665"); // "Cafe"
		b.putString("bssid", "001122334455");
		Activity a = open(HotspotDisplayTCActivity.class, new Intent(ctx, HotspotDisplayTCActivity.class).putExtra("bundle", b));

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(ctx.getString(R.string.wifi_available_here), shadowOf(d).getTitle());
		View v = shadowOf(d).getView();
		// The dialog shows the network by its name, not by the hex SSID it received.
		assertEquals("Cafe", ((TextView) v.findViewById(R.id.hotspot_tc_ssid_msg)).getText().toString());
		// The msg value appears unchanged as the accept message.
		assertEquals("Free Wi-Fi for customers", ((TextView) v.findViewById(R.id.hotspot_tc_ssid_accept_msg)).getText().toString());
		assertEquals(ctx.getString(R.string.accept), d.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		// The read-terms text starts the page activity and passes the url on.
		v.findViewById(R.id.hotspot_tc_ssid_read_terms_msg).performClick();

		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(HotspotTCTextActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals("https://portal.example.com/terms", terms.getStringExtra("url"));
	}

	@Test
	public void termsTextShowsThePageAtTheUrl() {
		Activity a = open(HotspotTCTextActivity.class,
				new Intent(ctx, HotspotTCTextActivity.class).putExtra("url", "https://portal.example.com/terms"));

		// The WebView is the first child of the content view.
		WebView page = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The url is loaded directly, not as HTML data.
		assertEquals("https://portal.example.com/terms", shadowOf(page).getLastLoadedUrl());
	}
}
