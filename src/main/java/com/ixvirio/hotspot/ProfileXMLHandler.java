package com.ixvirio.hotspot;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the /profile answer, one page of the profile changes made after the requested start id:
 * {@code <profiles id= count= total=><profile op= [ssid= cpid= priority= wildcard="0|1" psk=
 * wepkey=]/>...</profiles>}. count is the number of profile elements in this page, total the number
 * of changes after start (0: nothing new), id the update id to start from next time. op is 1 add
 * or update, 2 delete (with no ssid: all of the cpid's profiles), 3 trim the configured list; ssid
 * is in hex, as SSID holds it, and a trailing % marks a wildcard SSID. Without a profiles element
 * the id stays null.
 */
public class ProfileXMLHandler extends DefaultHandler {

	private ArrayList<HotspotProfile> mData = new ArrayList<HotspotProfile>();
	private int mProfileCount;
	private int mProfileTotal;
	private String mProfileUpdateId;

	public void clear() {
		mData.clear();
		mProfileCount = 0;
		mProfileTotal = 0;
		mProfileUpdateId = null;
	}

	public ArrayList<HotspotProfile> getData() {
		return mData;
	}

	public int getProfileCount() {
		return mProfileCount;
	}

	public int getProfileTotal() {
		return mProfileTotal;
	}

	public String getProfileUpdateId() {
		return mProfileUpdateId;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		if (name.equals("profiles")) {
			mProfileUpdateId = atts.getValue("id");
			mProfileCount = Integer.parseInt(atts.getValue("count"));
			mProfileTotal = Integer.parseInt(atts.getValue("total"));
		} else if (name.equals("profile")) {
			HotspotProfile p = new HotspotProfile();
			p.setOp(Integer.parseInt(atts.getValue("op")));
			p.setSsid(atts.getValue("ssid"));
			p.setPsk(atts.getValue("psk"));
			p.setWepkey(atts.getValue("wepkey"));
			if (atts.getValue("cpid") != null)
				p.setCpid(Integer.parseInt(atts.getValue("cpid")));
			if (atts.getValue("priority") != null)
				p.setPriority(Integer.parseInt(atts.getValue("priority")));
			p.setWildcard("1".equals(atts.getValue("wildcard")));
			mData.add(p);
		}
	}
}
