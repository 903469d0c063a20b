package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ds.providers.query answer:
 * {@code <rsp status="ok"><providers><provider provId= name= description= type= help=
 * usernameLabel= tncLabel= tncUrl= authType= hasCredential="0|1"/>...</providers></rsp>}. Each
 * provider becomes a map of its attributes, provId and authType Integer, hasCredential Boolean, the
 * rest String. getData is null unless the rsp status is "ok".
 */
public class ProviderXMLHandler extends DefaultHandler {

	private ArrayList<Map<String, Object>> mData;

	public ArrayList<Map<String, Object>> getData() {
		return mData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("rsp")) {
			if ("ok".equals(atts.getValue("status")))
				mData = new ArrayList<Map<String, Object>>();
		} else if (name.equals("provider") && mData != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++) {
				String key = atts.getQName(i);
				String v = atts.getValue(i);
				if (key.equals("provId") || key.equals("authType"))
					map.put(key, Integer.valueOf(v));
				else if (key.equals("hasCredential"))
					map.put(key, Boolean.valueOf(v.equals("1")));
				else
					map.put(key, v);
			}
			mData.add(map);
		}
	}
}
