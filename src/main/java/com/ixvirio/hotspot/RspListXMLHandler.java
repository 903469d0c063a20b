package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the handlers of the web API's list answers, {@code <rsp status="ok">...<item .../>...
 * </rsp>}: each item element becomes a map of its attributes, typed by value(). mData is null
 * unless the rsp status is "ok".
 */
abstract class RspListXMLHandler<M extends Map<String, Object>> extends DefaultHandler {

	private final String mItem;
	protected ArrayList<M> mData;

	RspListXMLHandler(String item) {
		mItem = item;
	}

	/** An attribute's value as the callers read it: String unless the subclass types it. */
	protected Object value(String key, String v) {
		return v;
	}

	/** Whether an item goes into the list. */
	protected boolean keep(M item) {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("rsp")) {
			if ("ok".equals(atts.getValue("status")))
				mData = new ArrayList<M>();
		} else if (name.equals(mItem) && mData != null) {
			M map = (M) new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++)
				map.put(atts.getQName(i), value(atts.getQName(i), atts.getValue(i)));
			if (keep(map))
				mData.add(map);
		}
	}
}
