package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ds.location.history answer, the device's own location contributions, newest first:
 * {@code <rsp status="ok"><history><item date= venueId= bssid= name= [rating= comment= tags=
 * report_issue=]/>...</history></rsp>}. Each item becomes a map of its attributes; venueId and
 * rating are Integer, the rest String (tags comma-joined, as uploaded). getData is null unless the
 * rsp status is "ok".
 */
public class HistoryXMLHandler extends DefaultHandler {

	private List<Map<String, Object>> mData;

	public List<Map<String, Object>> getData() {
		return mData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("rsp")) {
			if ("ok".equals(atts.getValue("status")))
				mData = new ArrayList<Map<String, Object>>();
		} else if (name.equals("item") && mData != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++) {
				String key = atts.getQName(i);
				String v = atts.getValue(i);
				if (key.equals("venueId") || key.equals("rating"))
					map.put(key, Integer.valueOf(v));
				else
					map.put(key, v);
			}
			mData.add(map);
		}
	}
}
