package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ds.location.search answer:
 * {@code <rsp status="ok"><locations><location bssid= ssid= venueId= name= lat= long= quality=
 * count= [address= type= rating= imageId=]/>...</locations></rsp>}. Each location element becomes a
 * map of its attributes; lat and long are Double, rating Float, venueId, quality and count
 * (locations merged into one cluster) Integer, the rest String. getData is null unless the rsp
 * status is "ok".
 */
public class LocationXMLListHandler extends DefaultHandler {

	private List<HashMap<String, Object>> mData;

	public void clear() {
		mData = null;
	}

	public List<HashMap<String, Object>> getData() {
		return mData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("rsp")) {
			if ("ok".equals(atts.getValue("status")))
				mData = new ArrayList<HashMap<String, Object>>();
		} else if (name.equals("location") && mData != null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++) {
				String key = atts.getQName(i);
				String v = atts.getValue(i);
				if (key.equals("lat") || key.equals("long"))
					map.put(key, Double.valueOf(v));
				else if (key.equals("rating"))
					map.put(key, Float.valueOf(v));
				else if (key.equals("venueId") || key.equals("quality") || key.equals("count"))
					map.put(key, Integer.valueOf(v));
				else
					map.put(key, v);
			}
			mData.add(map);
		}
	}
}
