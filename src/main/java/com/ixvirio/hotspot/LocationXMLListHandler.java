package com.ixvirio.hotspot;

import java.util.HashMap;
import java.util.List;

/**
 * Reads the ds.location.search answer:
 * {@code <rsp status="ok"><locations><location bssid= ssid= venueId= name= lat= long= quality=
 * count= [address= type= rating= imageId=]/>...</locations></rsp>}. Each location element becomes a
 * map of its attributes; lat and long are Double, rating Float, venueId, quality and count
 * (locations merged into one cluster) Integer, the rest String. getData is null unless the rsp
 * status is "ok".
 */
public class LocationXMLListHandler extends RspListXMLHandler<HashMap<String, Object>> {

	public LocationXMLListHandler() {
		super("location");
	}

	public void clear() {
		mData = null;
	}

	public List<HashMap<String, Object>> getData() {
		return mData;
	}

	@Override
	protected Object value(String key, String v) {
		if (key.equals("lat") || key.equals("long"))
			return Double.valueOf(v);
		if (key.equals("rating"))
			return Float.valueOf(v);
		if (key.equals("venueId") || key.equals("quality") || key.equals("count"))
			return Integer.valueOf(v);
		return v;
	}
}
