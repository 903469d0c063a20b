package com.ixvirio.offloader.curatorService;

import android.util.Xml;

import com.ixvirio.hotspot.Hotspot;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The policy's "wifi-hysteresis" table, read from the flat XML that HotspotPolicy.encodeFlatXml
 * makes of it: one element per slider stop under the root, its attributes holding the stop's
 * settings, e.g.
 * {@code <WifiHysteresis><balanced configurable="true" has-hysteresis="true" hysteresis="3" position="0.5"/></WifiHysteresis>}.
 * Text that does not parse gives an empty table.
 */
public class HysteresisPolicy {
	private static final String TAG = "HysteresisPolicy";

	public static final String ATTR_POSITION = "position";
	public static final String ATTR_HAS_HYSTERESIS = "has-hysteresis";
	public static final String ATTR_HYSTERESIS = "hysteresis";
	public static final String ATTR_CONFIGURABLE = "configurable";

	private final LinkedHashMap<String, HashMap<String, String>> mEntries =
			new LinkedHashMap<String, HashMap<String, String>>();

	public HysteresisPolicy(String flatXml) {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(flatXml));
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG && p.getDepth() == 2) {
					HashMap<String, String> attrs = new HashMap<String, String>();
					for (int i = 0; i < p.getAttributeCount(); i++) {
						attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
					}
					mEntries.put(p.getName(), attrs);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "cannot parse hysteresis policy: " + e);
			mEntries.clear();
		}
	}

	/** The settings of the stop whose position is nearest to position, or null when none has one. */
	public HashMap<String, String> entryFor(double position) {
		HashMap<String, String> best = null;
		double bestDistance = Double.MAX_VALUE;
		for (HashMap<String, String> e : mEntries.values()) {
			try {
				double d = Math.abs(Double.parseDouble(e.get(ATTR_POSITION)) - position);
				if (d < bestDistance) {
					bestDistance = d;
					best = e;
				}
			} catch (RuntimeException ex) {
				// no usable position: the stop cannot be matched
			}
		}
		return best;
	}
}
