package com.ixvirio.offloader;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's help: a plain text that scrolls (the class that help_activity_class names).
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
