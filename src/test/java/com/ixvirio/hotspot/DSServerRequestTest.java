/*
 * Exercises DSServerRequest's web API calls against a local DSServer built on a licensed
 * HotspotService, and checks the results the way their callers read them. setUp creates one
 * service, starts the server on it, and builds the request on that same service and its hotspot.
 * tearDown stops the server after every test, so each test starts a fresh one. The values helper
 * pulls one key out of each result map, so bssids, venue ids and names can be compared as lists or
 * sets. In the upload test the calls must run in order: the upload first, then metaData and
 * history, which read what it stored.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The web API requests against stubs/server/dsserver.py, read as their callers read them. */
@RunWith(RobolectricTestRunner.class)
// Java's own TLS provider: Robolectric's Conscrypt keeps the first trust store it reads
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DSServerRequestTest {
	/**
	 * Held only so tearDown can stop the server after each test.
	 */
	private DSServer mServer;
	private DSServerRequest mRequest;

	@Before
	public void setUp() throws Exception {
		HotspotService service = LicensedService.create();
		mServer = new DSServer(service);
		// The request is built on the same service the server was created with, using that
		// service's own hotspot.
		mRequest = new DSServerRequest(service, service.getHotspot());
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
	}

	/**
	 * Returns the value under key from each map, in list order, with null for a map lacking it; an
	 * empty list gives an empty result. For example, maps with bssid 00:1a:2b:00:00:01 and
	 * 00:1a:2b:00:00:02 give exactly those two values in that order.
	 */
	private static List<Object> values(List<? extends Map<String, Object>> maps, String key) {
		List<Object> r = new ArrayList<Object>();
		for (Map<String, Object> m : maps)
			r.add(m.get(key));
		return r;
	}

	@Test
	public void locationSearchReturnsTheLocationsInsideItsBox() {
		// 100.0 and 1000.0: no point given
		List<HashMap<String, Object>> found = mRequest.locationSearch(null, 100.0, 1000.0, 51.50, -0.13, 51.51, -0.12,
				0, -1, -1, true, -1, -1, 0);
		// Compared as sets because the order of the search results is not asserted; exactly the
		// two bssids inside the box from 51.50,-0.13 to 51.51,-0.12 must come back.
		assertEquals(new HashSet<Object>(Arrays.asList("00:1a:2b:00:00:01", "00:1a:2b:00:00:02")),
				new HashSet<Object>(values(found, "bssid")));
		// values keeps the list order, so the index found in the projected list is the cafe's
		// index in found.
		HashMap<String, Object> cafe = found.get(values(found, "bssid").indexOf("00:1a:2b:00:00:01"));
		assertEquals(51.508, (Double) cafe.get("lat"), 1e-9);
		// assertEquals compares boxed types, so venueId must come back as an Integer and rating as
		// a Float; a Long 101 or a Double 4.5 would fail.
		assertEquals(101, cafe.get("venueId"));
		assertEquals(4.5f, cafe.get("rating"));
		assertEquals("1 Strand, London", cafe.get("address"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void uploadedMetadataComesBackInMetadataAndHistory() {
		String library = "00:1a:2b:00:00:03";
		// The upload returns the location's resulting rating as a float, and the delta of 0
		// requires exactly 4.0.
		assertEquals(4.0f, mRequest.metaDataUpload(library, 0, null, null, 5, Arrays.asList("desks", "quiet"),
				"Good <desks>", null, null, 0), 0);

		HashMap<String, Object> meta = mRequest.metaData(library, 0);
		assertEquals("City Library", meta.get("name"));
		assertEquals(4.0f, meta.get("rating"));
		// A count of 2 after a single upload means the server already held one rating for this
		// location.
		assertEquals(2, meta.get("ratings"));
		// The tags are expected in the reverse of their upload order, and list equality makes that
		// order part of the check.
		assertEquals(Arrays.asList("quiet", "desks"), meta.get("tags"));
		List<HashMap<String, Object>> comments = (List<HashMap<String, Object>>) meta.get("comments");
		// The angle brackets come back unchanged, so the comment text is not escaped on the round
		// trip.
		assertEquals("Good <desks>", comments.get(0).get("text"));
		assertNull("unknown location", mRequest.metaData("00:00:00:00:00:00", 0));

		List<Map<String, Object>> history = mRequest.history();
		// The head entry carries the rating 5 that was just uploaded, so the library upload is
		// expected first, ahead of venue 101.
		assertEquals(Arrays.asList(102, 101), values(history, "venueId"));
		assertEquals(5, history.get(0).get("rating"));
	}

	@Test
	public void credentialAndProviderListsAsTheirScreensReadThem() {
		// the EasyWiFi network's credential (the policy's ewfn-cpid, 1) is not the user's to manage
		List<Map<String, Object>> creds = mRequest.credentialList();
		// Only providers 3 and 5 are listed, in that order, so creds.get(1) is provider 5's
		// credential, whose label and authType are checked.
		assertEquals(Arrays.asList(3, 5), values(creds, "provId"));
		assertEquals("Room number", creds.get(1).get("usernameLabel"));
		assertEquals(1, creds.get(1).get("authType"));

		List<Map<String, Object>> provs = mRequest.providerList("wifi");
		assertEquals(Arrays.asList("CityWiFi", "EasyWiFi", "TransitWiFi"), values(provs, "name"));
		// The flags follow the order of the names, so the first two providers have a credential
		// and the third does not.
		assertEquals(Arrays.asList(true, true, false), values(provs, "hasCredential"));
	}
}
