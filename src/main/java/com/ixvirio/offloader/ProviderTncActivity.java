package com.ixvirio.offloader;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ixvirio.hotspot.HotspotUtil;

/**
 * This activity handles the processing for the terms and conditions HTML screen.
 */
public class ProviderTncActivity extends Activity {

	/**
	 * The onCreate is used to set up and initialize the interface elements on first creation of this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		setContentView(R.layout.provider_tnc);
		if (this.getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
		}
		// The WebView is shared statically with ProviderAddActivity. A view may have only one
		// parent, so it is detached from its old layout before being added here; otherwise addView
		// throws IllegalStateException.
		WebView webView = ProviderAddActivity.webView;
		if(webView != null) {
			ViewGroup previousParent = (ViewGroup)webView.getParent();
			if(previousParent != null)
				previousParent.removeView(webView);
			RelativeLayout parent = (RelativeLayout) findViewById(R.id.mainlayout);
			parent.addView(webView);
		}
	}

	/**
	 * The onKeyDown is used to process keypad events while in this activity.
	 * 
	 * @param keyCode
	 *            ; the keycode value for the event
	 * @param event
	 *            ; a KeyEvent object for the event
	 * @return whether or not the event was handled by this method
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back first steps through the page history. Only when the WebView has no history left
		// does Back get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (ProviderAddActivity.webView != null) && (ProviderAddActivity.webView.canGoBack())) {
			ProviderAddActivity.webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the shared WebView together with this activity.
		HotspotUtil.callWebViewOnPause(ProviderAddActivity.webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HotspotUtil.callWebViewOnResume(ProviderAddActivity.webView);
	}
}
