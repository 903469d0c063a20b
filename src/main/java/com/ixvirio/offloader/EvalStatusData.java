/*
 * Holds the text, colours and connection flags for one status row, which EvalStatusAdapter reads
 * field by field to fill its views. The constructor copies every argument and then logs the whole
 * record through dump at level 3.
 */
package com.ixvirio.offloader;

import android.graphics.Color;

import com.ixvirio.hotspot.Hotspot;

public class EvalStatusData {
	private final static transient int LEVEL = 3;
	private final static transient String TAG = "EvalStatusData";

	/**
	 * Selects the icon family in getIcon; only 1 and 2 give an image.
	 */
	int imageType;
	public int bars;
	/**
	 * These are boxed, but the constructor fills them from primitive booleans, so they are null
	 * only if assigned null later.
	 */
	public Boolean isConnected;
	public Boolean isInCvn;
	String title;
	String line1;
	String line2;
	String detail;
	String detail2;
	String label;
	String connection;
	/**
	 * The only constructor overwrites these defaults, so every colour comes from its arguments.
	 */
	int connectionColour = Color.argb(0xff, 0xff, 0xff, 0xff);
	int detailColour = Color.argb(0xff, 0xff, 0xff, 0xff);
	int lineColour = Color.argb(0xff, 0xff, 0xff, 0xff);
	int titleColour = Color.argb(0xff, 0xff, 0xff, 0xff);
	int labelColour = Color.argb(0xff, 0, 0, 0);
	public int conType;
	/**
	 * The constructor does not set this, so it stays 0 until package code assigns it. Row 0's
	 * progress bar counts down to it.
	 */
	long timeNextUpdate;
	
	public EvalStatusData(int imageType, int bars,
			String title, String line1, String line2, String detail, String detail2,
			String label, String connection,
			int connectionColour, int detailColour, int lineColour, int titleColour, int labelColour,
			int conType, boolean isConnected, boolean isInCvn) {
		this.imageType = imageType;
		this.bars = bars;
		this.title = title;
		this.line1 = line1;
		this.line2 = line2;
		this.detail = detail;
		this.detail2 = detail2;
		this.label = label;
		this.connection = connection;
		this.connectionColour = connectionColour;
		this.titleColour = titleColour;
		this.detailColour = detailColour;
		this.lineColour = lineColour;
		this.labelColour = labelColour;
		this.conType = conType;
		this.isConnected = isConnected;
		this.isInCvn = isInCvn;

		dump();
	}

	/**
	 * Builds one newline-separated log message with each field's value; null strings print as
	 * null.
	 */
	public void dump() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status data:");
		sb.append("imageId = ");
		sb.append(imageType);
		sb.append("\n");
		
		sb.append("bars = ");
		sb.append(bars);
		sb.append("\n");

		sb.append("title = ");
		sb.append(title);
		sb.append("\n");

		sb.append("line1 = ");
		sb.append(line1);
		sb.append("\n");

		sb.append("line2 = ");
		sb.append(line2);
		sb.append("\n");

		sb.append("detail = ");
		sb.append(detail);
		sb.append("\n");

		sb.append("detail2 = ");
		sb.append(detail2);
		sb.append("\n");

		sb.append("label = ");
		sb.append(label);
		sb.append("\n");

		sb.append("connection = ");
		sb.append(connection);
		sb.append("\n");

		sb.append("connectionColour = ");
		sb.append(connectionColour);
		sb.append("\n");

		sb.append("detailColour = ");
		sb.append(detailColour);
		sb.append("\n");

		sb.append("lineColour = ");
		sb.append(lineColour);
		sb.append("\n");

		sb.append("titleColour = ");
		sb.append(titleColour);
		sb.append("\n");

		sb.append("labelColour = ");
		sb.append(labelColour);
		sb.append("\n");

		sb.append("conType = ");
		sb.append(conType);
		sb.append("\n");

		sb.append("isConnected = ");
		sb.append(isConnected);
		sb.append("\n");

		sb.append("isInCvn = ");
		sb.append(isInCvn);

		Hotspot.hotspotLog(TAG, LEVEL, sb.toString());
	}
}
