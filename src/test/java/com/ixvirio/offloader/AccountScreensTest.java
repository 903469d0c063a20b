/*
 * Opens the personal account screens and checks what they show. BoundService.answering sets the
 * data the service answers with, and BoundService.until waits for the list's adapter to be set,
 * because the lists only fill once that answer arrives. The add screen is built from intent
 * extras. The terms screen, opened after it, must show the same WebView object that the add screen
 * holds in a static field, loaded with the terms URL.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvirio.hotspot.BoundService;
import com.ixvirio.hotspot.LicensedService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The personal account screens: credentials, providers, adding one and its terms. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test begins with LicensedService reset and the resources initialised for the
		// application context.
		LicensedService.reset();
		HotspotResources.init(ctx);
	}

	/** One provider as the service lists it. */
	private static List<Map<String, Object>> boingo() {
		// One provider entry with a name, a numeric id and an auth type; the list rows show the
		// name.
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("name", "Boingo");
		p.put("provId", 12);
		p.put("authType", 2);
		return Arrays.asList(p);
	}

	private static String row(ListActivity a, int i) {
		// Rows are compared through the adapter item's toString, which these tests expect to be
		// the provider name or the no-results message.
		return a.getListView().getAdapter().getItem(i).toString();
	}

	@Test
	public void credentialListShowsTheAccountsTheServiceHolds() {
		// Only credentialList is answered; the screen shows one row per entry, here exactly one.
		BoundService.answering(Collections.<String, Object>singletonMap("credentialList", boingo()));

		ListActivity a = ScreensTest.open(CredentialListActivity.class);
		BoundService.until(() -> a.getListView().getAdapter() != null);

		assertEquals(1, a.getListView().getAdapter().getCount());
		assertEquals("Boingo", row(a, 0));
		assertEquals(a.getString(R.string.add_account),
				((Button) a.findViewById(R.id.credential_list_layout_add_button)).getText().toString());
	}

	@Test
	public void providerListShowsTheProvidersFound() {
		BoundService.answering(Collections.<String, Object>singletonMap("providerList", boingo()));

		ListActivity a = ScreensTest.open(ProviderListActivity.class);
		BoundService.until(() -> a.getListView().getAdapter() != null);

		assertEquals("Boingo", row(a, 0));
		assertEquals(a.getString(R.string.enter_search_query),
				((EditText) a.findViewById(R.id.provider_list_search_box)).getHint().toString());
	}

	@Test
	public void providerListSaysWhenNothingIsFound() {
		// An empty answer gives no providers, so the list holds a single row with the no-results
		// message.
		BoundService.answering(Collections.<String, Object>emptyMap());

		ListActivity a = ScreensTest.open(ProviderListActivity.class);
		BoundService.until(() -> a.getListView().getAdapter() != null);

		assertEquals(a.getString(R.string.no_results_found), row(a, 0));
	}

	private static ProviderAddActivity addBoingo() {
		// The extras mirror a provider entry plus a description and a terms URL, and the add
		// screen builds its form from them.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProviderAddActivity.class)
				.putExtra("name", "Boingo").putExtra("description", "Airport Wi-Fi").putExtra("authType", 2)
				.putExtra("tncUrl", "https://example.com/tnc").putExtra("provId", 12);
		ProviderAddActivity a = Robolectric.buildActivity(ProviderAddActivity.class, i).setup().get();
		// setup() runs create, start and resume; idling then runs anything the screen posted to
		// the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void providerAddShowsTheProviderAndTheFieldsItsLoginNeeds() {
		ProviderAddActivity a = addBoingo();

		ViewGroup form = (ViewGroup) a.findViewById(R.id.provider_add_layout);
		// For this auth type the form has five children in this order: name, description, username
		// field, password field and the save button.
		assertEquals(5, form.getChildCount());
		assertEquals(a.getString(R.string.provider_name) + " Boingo", ((TextView) form.getChildAt(0)).getText().toString());
		assertEquals(a.getString(R.string.provider_description) + " Airport Wi-Fi", ((TextView) form.getChildAt(1)).getText().toString());
		assertEquals(a.getString(R.string.username), ((EditText) form.getChildAt(2)).getHint().toString());
		assertEquals(a.getString(R.string.password), ((EditText) form.getChildAt(3)).getHint().toString());
		assertEquals(a.getString(R.string.save), ((Button) form.getChildAt(4)).getText().toString());
	}

	@Test
	public void providerTermsShowThePageOfTheProviderBeingAdded() {
		// The add screen must exist first, since the terms screen shows the WebView that
		// ProviderAddActivity keeps in a static field.
		addBoingo();

		ProviderTncActivity a = ScreensTest.open(ProviderTncActivity.class);

		ViewGroup main = (ViewGroup) a.findViewById(R.id.mainlayout);
		assertSame(ProviderAddActivity.webView, main.getChildAt(0));
		// The shadow records the last URL loaded, which must be the tncUrl extra.
		assertEquals("https://example.com/tnc", shadowOf((WebView) main.getChildAt(0)).getLastLoadedUrl());
	}
}
