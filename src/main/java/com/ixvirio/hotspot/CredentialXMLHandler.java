package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ds.credential.list answer, the providers this device holds a credential for:
 * {@code <rsp status="ok"><credentials><credential provId= name= description= type= help=
 * usernameLabel= tncLabel= tncUrl= authType=/>...</credentials></rsp>}. Each credential becomes a
 * map of its attributes, provId and authType Integer, the rest String. Credentials the user does
 * not manage are left out: the EasyWiFi network's (provId equal to the ewfn cpid) and the
 * auto-added ones. getData is null unless the rsp status is "ok".
 */
public class CredentialXMLHandler extends DefaultHandler {

	private final int mCpid;
	private final Set<Integer> mAutoAdd;
	private ArrayList<Map<String, Object>> mData;

	public CredentialXMLHandler(int cpid, Set<Integer> autoAdd) {
		mCpid = cpid;
		mAutoAdd = autoAdd;
	}

	public ArrayList<Map<String, Object>> getData() {
		return mData;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("rsp")) {
			if ("ok".equals(atts.getValue("status")))
				mData = new ArrayList<Map<String, Object>>();
		} else if (name.equals("credential") && mData != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < atts.getLength(); i++) {
				String key = atts.getQName(i);
				String v = atts.getValue(i);
				if (key.equals("provId") || key.equals("authType"))
					map.put(key, Integer.valueOf(v));
				else
					map.put(key, v);
			}
			Integer provId = (Integer) map.get("provId");
			if (provId != null && (provId == mCpid || mAutoAdd.contains(provId)))
				return;
			mData.add(map);
		}
	}
}
