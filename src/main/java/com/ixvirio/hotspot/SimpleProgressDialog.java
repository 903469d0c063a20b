package com.ixvirio.hotspot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The progress dialog shown while a request to the hotspot service runs.
 */
public class SimpleProgressDialog extends ProgressDialog {

	private SimpleProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Creates and shows a progress dialog; the parameters are those of ProgressDialog.show.
	 */
	public static SimpleProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		SimpleProgressDialog dialog = new SimpleProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
