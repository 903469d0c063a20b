package com.ixvirio.hotspot;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ds.location.metadata.get answer:
 * {@code <rsp status="ok"><metadata bssid= ssid= venueId= name= location= rating= ratings=>
 * <tag>text</tag>... <comment id= date= [reported="1"]>text</comment>...</metadata></rsp>}.
 * The metadata attributes become map entries (venueId and ratings Integer, rating Float, the rest
 * String), "tags" an ArrayList of String and "comments" an ArrayList of maps with Integer id,
 * String date, String text and, for a reported comment, Boolean reported. getDataMap is null
 * unless an ok answer held a metadata element.
 */
public class MetadataXMLHandler extends DefaultHandler {

	private HashMap<String, Object> mDataMap;
	private boolean mOk;
	private HashMap<String, Object> mComment;
	private StringBuilder mText = new StringBuilder();

	public HashMap<String, Object> getDataMap() {
		return mDataMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String name = (localName.length() > 0) ? localName : qName;
		mText.setLength(0);
		if (name.equals("rsp")) {
			mOk = "ok".equals(atts.getValue("status"));
		} else if (name.equals("metadata") && mOk) {
			mDataMap = new HashMap<String, Object>();
			mDataMap.put("tags", new ArrayList<String>());
			mDataMap.put("comments", new ArrayList<HashMap<String, Object>>());
			for (int i = 0; i < atts.getLength(); i++) {
				String key = atts.getQName(i);
				String v = atts.getValue(i);
				if (key.equals("venueId") || key.equals("ratings"))
					mDataMap.put(key, Integer.valueOf(v));
				else if (key.equals("rating"))
					mDataMap.put(key, Float.valueOf(v));
				else
					mDataMap.put(key, v);
			}
		} else if (name.equals("comment") && mDataMap != null) {
			mComment = new HashMap<String, Object>();
			mComment.put("id", Integer.valueOf(atts.getValue("id")));
			mComment.put("date", atts.getValue("date"));
			if ("1".equals(atts.getValue("reported")))
				mComment.put("reported", Boolean.TRUE);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = (localName.length() > 0) ? localName : qName;
		if (mDataMap == null)
			return;
		if (name.equals("tag")) {
			((ArrayList<String>) mDataMap.get("tags")).add(mText.toString());
		} else if (name.equals("comment") && mComment != null) {
			mComment.put("text", mText.toString());
			((ArrayList<HashMap<String, Object>>) mDataMap.get("comments")).add(mComment);
			mComment = null;
		}
	}
}
