package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Reads the ds.credential.list answer, the providers this device holds a credential for:
 * {@code <rsp status="ok"><credentials><credential provId= name= description= type= help=
 * usernameLabel= tncLabel= tncUrl= authType=/>...</credentials></rsp>}. Each credential becomes a
 * map of its attributes, provId and authType Integer, the rest String. Credentials the user does
 * not manage are left out: the EasyWiFi network's (provId equal to the ewfn cpid) and the
 * auto-added ones. getData is null unless the rsp status is "ok".
 */
public class CredentialXMLHandler extends RspListXMLHandler<Map<String, Object>> {

	private final int mCpid;
	private final Set<Integer> mAutoAdd;

	public CredentialXMLHandler(int cpid, Set<Integer> autoAdd) {
		super("credential");
		mCpid = cpid;
		mAutoAdd = autoAdd;
	}

	public ArrayList<Map<String, Object>> getData() {
		return mData;
	}

	@Override
	protected Object value(String key, String v) {
		if (key.equals("provId") || key.equals("authType"))
			return Integer.valueOf(v);
		return v;
	}

	@Override
	protected boolean keep(Map<String, Object> item) {
		Integer provId = (Integer) item.get("provId");
		return provId == null || (provId != mCpid && !mAutoAdd.contains(provId));
	}
}
