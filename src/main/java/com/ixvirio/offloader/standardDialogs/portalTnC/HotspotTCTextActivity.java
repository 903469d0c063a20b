package com.ixvirio.offloader.standardDialogs.portalTnC;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotUtil;

/**
 * Shows the hotspot's terms and conditions page, from the "url" extra, for
 * HotspotDisplayTCActivity. Back returns to its dialog once the page history is used up.
 */
public class HotspotTCTextActivity extends Activity {
	private static final String TAG = "HotspotTCTextActivity";

	private WebView mWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		Hotspot.hotspotLog(TAG, "Showing the terms at " + url);

		mWebView = new WebView(this);
		// Links followed from the terms open in this view too.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		if (url != null) {
			mWebView.loadUrl(url);
		} else {
			mWebView.loadData("<html><body><h1>No URL</h1></body></html>", "text/html", "utf-8");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		HotspotUtil.callWebViewOnPause(mWebView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HotspotUtil.callWebViewOnResume(mWebView);
	}
}
