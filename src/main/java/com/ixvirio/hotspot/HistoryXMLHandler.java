package com.ixvirio.hotspot;

import java.util.List;
import java.util.Map;

/**
 * Reads the ds.location.history answer, the device's own location contributions, newest first:
 * {@code <rsp status="ok"><history><item date= venueId= bssid= name= [rating= comment= tags=
 * report_issue=]/>...</history></rsp>}. Each item becomes a map of its attributes; venueId and
 * rating are Integer, the rest String (tags comma-joined, as uploaded). getData is null unless the
 * rsp status is "ok".
 */
public class HistoryXMLHandler extends RspListXMLHandler<Map<String, Object>> {

	public HistoryXMLHandler() {
		super("item");
	}

	public List<Map<String, Object>> getData() {
		return mData;
	}

	@Override
	protected Object value(String key, String v) {
		if (key.equals("venueId") || key.equals("rating"))
			return Integer.valueOf(v);
		return v;
	}
}
