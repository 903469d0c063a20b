package com.ixvirio.hotspot;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A dialog object that builds and shows its AlertDialog over a given activity, and keeps it so
 * that it can be dismissed later.
 */
public interface HotspotAlertDialog {
	/** Builds the dialog and shows it over activity. */
	void display(Activity activity);

	/** The dialog shown, or null. */
	AlertDialog getAlert();

	/** Replaces the dialog kept; returns it. */
	AlertDialog setAlert(AlertDialog alert);

	/** Dismisses the dialog, if any. */
	void dismissAlert();
}
