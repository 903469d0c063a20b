package com.ixvirio.offloader.standardDialogs.hnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixvirio.hotspot.LicensedService;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HNDDialogTest {

	@Test
	public void asksWhetherTheUserHasThePasswordOfTheHomeNetwork() throws Exception {
		LicensedService.reset();
		Context ctx = RuntimeEnvironment.getApplication();
		HotspotResources.init(ctx);

		// the notification names the network by its hex SSID
		Robolectric.buildActivity(HNDDialog.class, new Intent(ctx, HNDDialog.class)
				.putExtra("ssid", "486f6d65").putExtra("bssid", "001122334455")).setup();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(ctx.getString(R.string.do_you_have_wifi_password) + " Home?", shadowOf(d).getMessage());
		assertEquals(ctx.getString(R.string.yes), d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(ctx.getString(R.string.no), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals(ctx.getString(R.string.later), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}
}
