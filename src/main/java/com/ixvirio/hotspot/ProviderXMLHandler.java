package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.Map;

/**
 * Reads the ds.providers.query answer:
 * {@code <rsp status="ok"><providers><provider provId= name= description= type= help=
 * usernameLabel= tncLabel= tncUrl= authType= hasCredential="0|1"/>...</providers></rsp>}. Each
 * provider becomes a map of its attributes, provId and authType Integer, hasCredential Boolean, the
 * rest String. getData is null unless the rsp status is "ok".
 */
public class ProviderXMLHandler extends RspListXMLHandler<Map<String, Object>> {

	public ProviderXMLHandler() {
		super("provider");
	}

	public ArrayList<Map<String, Object>> getData() {
		return mData;
	}

	@Override
	protected Object value(String key, String v) {
		if (key.equals("provId") || key.equals("authType"))
			return Integer.valueOf(v);
		if (key.equals("hasCredential"))
			return Boolean.valueOf(v.equals("1"));
		return v;
	}
}
