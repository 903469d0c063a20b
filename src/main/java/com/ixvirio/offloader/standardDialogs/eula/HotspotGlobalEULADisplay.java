/*
 * Abstract base for a screen that shows the global terms HTML from the "global_tc_text" resource
 * in a WebView. onCreate calls the subclass's setContentView, then loadContents, then endOnCreate,
 * so the subclass getters must return live views once setContentView has run. loadContents hides
 * the window and the WebView, shows a progress dialog, and loads the HTML on the UI thread after
 * 500 ms. onPageFinished then reveals the content and dismisses the progress dialog. The static
 * dialog, mProgress and dialogUp fields are shared by every instance, and clearDialog dismisses
 * both dialogs. onStop tells HotspotService the EULA screen is gone, and onResume shows or hides
 * the bottom view depending on whether the terms were already accepted.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotAlertDialog;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.SimpleProgressDialog;
import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.util.Timer;
import java.util.TimerTask;

public abstract class HotspotGlobalEULADisplay extends Activity {
	
	private static final String TAG = "HotspotGlobalEULADisplay";
	/**
	 * These static fields are shared by every instance and subclass, which lets the static
	 * clearDialog act without an instance.
	 */
	protected static HotspotAlertDialog dialog; 
	protected static SimpleProgressDialog mProgress = null;
	protected static boolean dialogUp = false;
		  
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Boolean displayLogo =
        		ResourceHelper.getBoolean(this,
        				"hotspot_display_app_logo_in_title_all_platforms");
        
        // A window feature must be requested before content is set, so the icon is requested here
        // and its drawable is assigned after setContentView. This is done only on SDK levels below
        // 11.
        if (displayLogo && android.os.Build.VERSION.SDK_INT < 11){
        	requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
		setContentView();
		if (displayLogo && android.os.Build.VERSION.SDK_INT < 11){
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        		ResourceHelper.getId(this.getApplicationContext(), "easywifi")
        	);
		}

		loadContents();
		endOnCreate();
    }
    

	/**
	 * Called last in onCreate, after loading of the terms has been scheduled.
	 */
	public abstract void endOnCreate();
	
	
    /**
     * Must install the subclass layout. It runs between the window-feature request and the icon
     * assignment.
     */
    public abstract void setContentView();
    
    public abstract WebView getWebView();

    public abstract Button getAcceptButton();

    public abstract Button getDeclineButton();
    
    public abstract LinearLayout getBottomView();
    
    /**
     * Null fields are skipped, and each dismissal clears dialogUp. Unlike the other dismissal
     * paths, this one keeps the mProgress reference after dismissing it.
     */
    public static void clearDialog(){
		Hotspot.hotspotLog(TAG, "dismissing alert " + TAG);

		if (dialog != null) {
			dialogUp = false;
			dialog.dismissAlert();
			Hotspot.hotspotLog(TAG, "dismissed alert " + TAG);
		}
		
		if (mProgress != null) {
			mProgress.dismiss(); 
			dialogUp = false;
			Hotspot.hotspotLog(TAG, "dismissed alert " + TAG + " progress");
		}
	}
 
	private void loadContents(){
		// The whole window stays hidden until onPageFinished calls setVisible(true), so the empty
		// WebView is never shown.
		setVisible(false);
		
	    final WebView wv = getWebView();
	    wv.setEnabled(false);
	    wv.setVisibility(View.INVISIBLE);
	    
	    final WebSettings settings = wv.getSettings();
	    settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDefaultTextEncodingName("utf-8");
        final String tos = ResourceHelper.getString(this, "global_tc_text");
        
        // Allow links to work in terms and conditions
		wv.setWebViewClient(new WebViewClient() {
			
			// Also runs after each link that loads inside this WebView, which enables and shows
			// the view again.
			public void onPageFinished(WebView view, String url){
				wv.setEnabled(true);
				wv.setVisibility(View.VISIBLE);
				if (mProgress != null){
					mProgress.dismiss();
					mProgress = null;
				}
			    // A NullPointerException from setVisible is swallowed, and the window then stays
			    // as it was.
			    try {
			    	setVisible(true);
			    }catch (NullPointerException npe) {
			    	//just quit
			    }
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// A mailto link is parsed with MailTo and handed to an email app. The page is then
				// reloaded, and the method returns true so the WebView does not try to open the
				// link itself.
				if(url.startsWith("mailto:")) {
					Activity activity = HotspotGlobalEULADisplay.this;
					MailTo mt = MailTo.parse(url);
					
					Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					activity.startActivity(i);
					view.reload();
					return true;
				}
				else{
					// A URL containing "ShowPDF" goes to an external viewer through ACTION_VIEW,
					// and any other URL loads inside this WebView. Both branches return true, so
					// the WebView never handles the link itself.
					if (url.contains("ShowPDF")) {
						Activity activity = HotspotGlobalEULADisplay.this;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("http://docs.google.com/viewer?url="+url),"text/html");
						activity.startActivity(i);
					}
					else {
						view.loadUrl(url);
						}
					return(true);
					}
			}
			
		    // EXTRA_EMAIL is a one-element array while EXTRA_CC is a plain String, and the
		    // message/rfc822 type limits the chooser to apps that handle email.
		    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		        intent.putExtra(Intent.EXTRA_TEXT, body);
		        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		        intent.putExtra(Intent.EXTRA_CC, cc);
		        intent.setType("message/rfc822");
		        return intent;
		     }


		});
		
		Display d = getWindowManager().getDefaultDisplay();
		int i = d.getWidth() * d.getHeight();
		
		try {
			// One-shot timer: run cancels the timer's thread after its single firing, then posts
			// the load to the UI thread, because a WebView must be touched from that thread.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					t.cancel();
		        	  HotspotGlobalEULADisplay.this.runOnUiThread(new Runnable() {
		                 @Override  
		                 public void run() {  
						    // With a null base URL, relative links in the terms HTML have no base
						    // to resolve against.
						    wv.loadDataWithBaseURL(null,
						    		tos,
						    		"text/html", "utf-8",null
						            );	  

		                 }
		        	  });
				}
			}, 500);
			
			// The progress dialog appears right after scheduling. If anything in this block
			// throws, the catch dismisses it and clears mProgress.
			showProgressDialog();
		} catch (Exception e) {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			Hotspot.hotspotLog(TAG, e.toString());
		}

	}
	
	private void showProgressDialog() {
		// A finishing activity gets no progress dialog. If showing it throws, mProgress is left
		// null, so later dismissals skip it.
		if (!isFinishing()) {
			try {
				mProgress = SimpleProgressDialog.show(
						HotspotGlobalEULADisplay.this, null, null, true, true,
						new DialogInterface.OnCancelListener() {

							// The user may cancel the spinner, but the content stays hidden until
							// the page finishes loading.
							@Override
							public void onCancel(DialogInterface dialog) {
								if (mProgress != null) {
									mProgress.dismiss();
									mProgress = null;
								}
							}
						});
			} catch (Exception e) {
				mProgress = null;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the WebView history built by followed links, and leaves the
	    // activity only when there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (getWebView() != null) && getWebView().canGoBack()) {
	    	getWebView().goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}	
 
	@Override
	public void onStop(){
		super.onStop();
		// Dismisses the progress dialog so it does not outlive the visible activity.
		if (mProgress != null){
			mProgress.dismiss();
			mProgress = null;
		}
        // Every stop reports the EULA screen as no longer shown, even if the activity will resume
        // later.
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        i.setPackage(this.getPackageName());
        i.putExtra("displayed", false);
        startService(i);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		HotspotUtil.callWebViewOnPause(getWebView());
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		HotspotUtil.callWebViewOnResume(getWebView());
		// Checked on each resume: the bottom view is hidden when HotspotEulaActions says the terms
		// were accepted and shown otherwise.
		if (HotspotEulaActions.getInstance().haveTermsBeenAccepted()) {
			this.getBottomView().setVisibility(View.GONE);
		} else {
			this.getBottomView().setVisibility(View.VISIBLE);
		}
	}
	
}
