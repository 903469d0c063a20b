/*
 * Shows a form for one provider's credential, built from the launching intent's extras, and sends
 * the result to EasyWiFiManager. authType decides which of the username and password fields exist.
 * Save first checks them via showIncorrectCredentialsDialog; then in edit mode it calls
 * credentialEdit, otherwise it shows the terms dialog, whose Accept calls credentialAdd. In edit
 * mode a Delete button confirms and calls credentialDelete. Each manager call runs on a new thread
 * under a progress dialog, and its outcome is posted back to the UI thread as a result dialog
 * whose OK on success finishes the activity. The tosShown and incorrectCredentialShown flags let
 * onResume rebuild dialogs that onPause dismissed.
 */
package com.ixvirio.offloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.HotspotUtil;
import com.ixvirio.hotspot.SimpleProgressDialog;

public class ProviderAddActivity extends Activity {
	
	/**
	 * Built fresh in onCreate from intent extras; empty string extras are treated like missing
	 * ones and leave the entry's own defaults.
	 */
	ProviderListActivity.ProviderEntry mProvider = null; 
	/**
	 * Stays null when authType asks for no username; the click handlers and validation treat a
	 * null field as not asked, not as empty.
	 */
	EditText mProviderUsername = null; 
	EditText mProviderPassword = null; 
	boolean mEditing = false; 
	/**
	 * True while the terms dialog should be on screen. onPause dismisses the dialog but leaves
	 * this flag, so onResume can show it again.
	 */
	private boolean tosShown;
	/**
	 * Same role as tosShown for the missing-credential dialog; only that dialog's OK button resets
	 * it.
	 */
	private boolean incorrectCredentialShown;
	private AlertDialog tosDialog = null;
	private AlertDialog incorrectCredentialDialog = null;
	private EasyWiFiManager mEasyWiFi = null; 
	/**
	 * Static, so it is shared by every instance of this activity; it is created only when adding,
	 * and cleared in onDestroy.
	 */
	static WebView webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Closed in onDestroy; the worker threads below use it after the user taps a button.
		mEasyWiFi = new EasyWiFiManager(this, null);
		
		tosShown = false;
		incorrectCredentialShown = false;
				
		Intent i = getIntent();
		
		mProvider = new ProviderListActivity.ProviderEntry();
		
		String s = i.getStringExtra("name");
		if (s != null && s.length() > 0)
			mProvider.name = s;
		
		s = i.getStringExtra("description");
		if (s != null && s.length() > 0)
			mProvider.description = s;

		s = i.getStringExtra("type");
		if (s != null && s.length() > 0)
			mProvider.type = s;

		s = i.getStringExtra("help");
		if (s != null && s.length() > 0)
		{
			// Every "devicesape" in the help text is rewritten to "ixvirio" before display.
			s = s.replace("devicesape", "ixvirio");
			mProvider.help = s;
		}
		
		mProvider.usernameLabel = getString(R.string.username);
		s = i.getStringExtra("tncLabel");
		if (s != null && s.length() > 0)
			mProvider.tncLabel = s;
		
		s = i.getStringExtra("tncUrl");
		if (s != null && s.length() > 0)
			mProvider.tncUrl = s;
		
		// A missing int extra gives 0, which means neither a username nor a password field.
		mProvider.authType = i.getIntExtra("authType", 0);
		mProvider.provId = i.getIntExtra("provId", 0);
		mProvider.hasCredential = i.getBooleanExtra("hasCredential", false);
		mEditing = i.getBooleanExtra("editing", false);
		
		boolean mNeedsUsername = false;
		boolean mNeedsPassword = false;
		// Maps authType to fields: 1 gives username only, 2 gives both, 3 gives password only. 0
		// or any other value shows neither, so validation finds nothing missing.
		if (mProvider.authType == 0) {
			mNeedsUsername = false;
			mNeedsPassword = false;
		} else if (mProvider.authType == 1) {
			mNeedsUsername = true;
			mNeedsPassword = false;
		} else if (mProvider.authType == 2) {
			mNeedsUsername = true;
			mNeedsPassword = true;
		} else if (mProvider.authType == 3) {
			mNeedsUsername = false;
			mNeedsPassword = true;
		}
		
		// requestWindowFeature has to run before setContentView, while the drawable for that
		// feature can be set only after it, hence the check on both sides of the layout call.
		if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms)) {
			// left icon in the title only on pre-Honeycomb
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		
		setContentView(R.layout.provider_add_with_credential);
		
		if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms)) {
			// left icon in the title only on pre-Honeycomb
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
		}

		// Views are added in this order: name, optional description, credential fields, Save,
		// optional Delete, optional help text.
		final LinearLayout ll = (LinearLayout) this.findViewById(R.id.provider_add_layout);
		
		final TextView mProviderName = new TextView(this);
		mProviderName.setText(getString(R.string.provider_name) + " " + mProvider.name); 
		ll.addView(mProviderName);

		if (mProvider.description != null) {
			final TextView mProviderDesc = new TextView(this);
			mProviderDesc.setText(getString(R.string.provider_description) + " " + mProvider.description); 
			ll.addView(mProviderDesc);
		}
		
		if (mNeedsUsername)
		{
			mProviderUsername = new EditText(this);
			if (mProvider.usernameLabel != null)
				mProviderUsername.setHint(mProvider.usernameLabel);
			else
				mProviderUsername.setHint(getString(R.string.username)); 
			mProviderUsername.setSingleLine();
			ll.addView(mProviderUsername);
		}

		if (mNeedsPassword)
		{
			mProviderPassword = new EditText(this);
			mProviderPassword.setHint(getString(R.string.password)); 
			mProviderPassword.setSingleLine();
			// The transformation masks the typed characters; the password and no-suggestion flags
			// are OR-ed onto the existing input type rather than replacing it.
			mProviderPassword.setTransformationMethod(new PasswordTransformationMethod() {});
			mProviderPassword.setInputType(mProviderPassword.getInputType() 
					| InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			ll.addView(mProviderPassword);
		}
		
		final Button mButton = new Button(this);
		Button mButtonDelete = null;
		if (mEditing) {
			mButtonDelete = new Button(this);
			mButtonDelete.setText(getString(R.string.delete));
		}
		
		mButton.setText(getString(R.string.save));
		
        // Only the add path builds and loads the web view; in edit mode the static field keeps
        // whatever value it already holds.
        if(!mEditing) {		
			webView = new WebView(this);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			Display d = getWindowManager().getDefaultDisplay();
			// Picks the closer default zoom on large screens: 1280 x 720 is 921600 pixels and gets
			// it, while 800 x 480 is 384000 and does not.
			if ((d.getWidth() * d.getHeight()) > 500000)
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			webView.setWebViewClient(new WebViewClient()
	        {
	        	// Loading the URL here and returning true keeps followed links inside this
	        	// WebView.
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		// Always use the same web view to display URLs
	        		view.loadUrl(url);
	        		return true;
	        	}
	        });
			
            if(mProvider.tncUrl != null) {                
                webView.loadUrl(mProvider.tncUrl);
            }
            else {
                // Without a tncUrl a small placeholder page is loaded instead.
                webView.loadData("<html><body><h1>No URL</h1></body></html>", "text/html", "utf-8");
            }
        }
	
		mButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Values are trimmed, so input made only of spaces counts as empty in the check
				// below.
				String u = null;
				String p = null;
				if (mProviderUsername != null)
					if (mProviderUsername.getText() != null)
						u = mProviderUsername.getText().toString().trim();
				if (mProviderPassword != null)
					if (mProviderPassword.getText() != null)
						p = mProviderPassword.getText().toString().trim();

				
				// Set before knowing whether a dialog appears; if none does it stays true, and
				// onResume simply repeats the check, which shows nothing while the fields are
				// still filled.
				incorrectCredentialShown = true;
                incorrectCredentialDialog = showIncorrectCredentialsDialog();

				// A null dialog means every present field is non-empty, so the save can go ahead.
				if(incorrectCredentialDialog == null) {
					if (mEditing)
					{
						final SimpleProgressDialog progress = 
		                    SimpleProgressDialog.show(ProviderAddActivity.this, null, null, true, true, null);
						// Final copies let the worker thread use the values read at click time.
						final String username = u;
						final String password = p;
						new Thread()
						{
							public void run()
							{
								// The manager call runs off the UI thread; the result goes back
								// through runOnUiThread because the result dialogs must be built
								// on the UI thread.
								final boolean ret = mEasyWiFi.credentialEdit(mProvider.provId,  username, password); 
								progress.dismiss();
								runOnUiThread(new Runnable() {
									public void run() {
										if (ret == true)
											credentialEditSuccess();
										else
											credentialEditFailed();
									}
								});
							}
						}.start();						
					}
					else
					{
						// Adding needs the terms accepted first; the add itself starts from the
						// terms dialog's Accept button.
						tosShown = true;
                        tosDialog = showTosMessage();
					}
				}
			}
		});
		ll.addView(mButton);
		
		if (mButtonDelete != null)
		{
			mButtonDelete.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showDeleteConfirmation();
				}
			});
			ll.addView(mButtonDelete);
		}
		
		if (mProvider.help != null)
		{
			final TextView mProviderHelp = new TextView(this);
			mProviderHelp.setText(mProvider.help);
			ll.addView(mProviderHelp);
		}

	}
	
    /**
     * Rereads the fields instead of taking parameters, so onResume can rebuild the same message
     * later. A field counts as missing only if it exists and is empty after trimming; e.g.
     * username "" with password "x" gives the username-only message. Returns null, showing
     * nothing, when nothing is missing.
     */
    private AlertDialog showIncorrectCredentialsDialog() {
        AlertDialog alert = null;
        
    	String u = null;
        String p = null;
        
        if(mProviderUsername != null) {
            if (mProviderUsername.getText() != null)
                u = mProviderUsername.getText().toString().trim();
        }
        
        if(mProviderPassword != null) {
            if (mProviderPassword.getText() != null)
                p = mProviderPassword.getText().toString().trim();
        }
        
        boolean missingUsername = u != null && u.length() == 0;
        boolean missingPassword = p != null && p.length() == 0;
        if(missingUsername || missingPassword) {
            String incorrectCredentialMessage;
            if(missingUsername && missingPassword) {
                incorrectCredentialMessage = getString(R.string.incorrect_credential_username_password);
            }
            else if(missingUsername) {
                incorrectCredentialMessage = getString(R.string.incorrect_credential_username);
            }
            else {
                incorrectCredentialMessage = getString(R.string.incorrect_credential_password);
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.incorrect_credential_title);
            builder.setMessage(incorrectCredentialMessage);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only this button clears the flag; a dismissal by onPause keeps it set so the
                    // dialog comes back on resume.
                    incorrectCredentialShown = false;                   
                    dialog.cancel();
                }
            }); 
        
            alert = builder.create();
            alert.show();
        }
        
        return alert;
    }

    @Override
    protected void onResume() {
        super.onResume();

        HotspotUtil.callWebViewOnResume(webView);
        
        // Recreates any dialog that was open at pause time; the new dialog replaces the reference
        // that onPause cleared.
        if (tosShown) {
            tosDialog = showTosMessage();
        }
        if(incorrectCredentialShown) {
            incorrectCredentialDialog = showIncorrectCredentialsDialog();
        }
    }   

    @Override
    protected void onPause() {
        super.onPause();
    
    	// The shown flags are deliberately left as they are so onResume can restore these dialogs.
    	if (tosDialog != null) {
            tosDialog.dismiss();
            tosDialog = null;
    	}
        if(incorrectCredentialDialog != null) {
            incorrectCredentialDialog.dismiss();
            incorrectCredentialDialog = null;
        }
    
    	HotspotUtil.callWebViewOnPause(webView);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mEasyWiFi != null)
			mEasyWiFi.close();
		
		// Clears the static reference whenever any instance is destroyed.
		webView = null;
	}
	
	public void credentialAddFailed() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.failed_to_add_credential_to_account));
		dlgAlert.setTitle(getString(R.string.error));
		dlgAlert.setPositiveButton(getString(R.string.ok), null);
		dlgAlert.setCancelable(true);
		// BadTokenException is thrown when the activity's window is already gone, e.g. the
		// activity closed while the worker thread ran; the dialog is then skipped.
		try {dlgAlert.create().show();} catch (WindowManager.BadTokenException e) {}
	}
	
	public void credentialAddSuccess() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.credential_added_successfully));
		dlgAlert.setTitle(getString(R.string.added));
		// OK on a success dialog closes the activity; the failure dialogs have no listener and
		// leave the form open for another try.
		dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			} }); 
		dlgAlert.setCancelable(true);
		try {dlgAlert.create().show();} catch (WindowManager.BadTokenException e) {}
	}
	
	public void credentialDeleteFailed() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.failed_to_delete_credential));
		dlgAlert.setTitle(getString(R.string.error));
		dlgAlert.setPositiveButton(getString(R.string.ok), null);
		dlgAlert.setCancelable(true);
		try {dlgAlert.create().show();} catch (WindowManager.BadTokenException e) {}
	}
	
	public void credentialDeleteSuccess() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.credential_removed_successfully));
		dlgAlert.setTitle(getString(R.string.removed));
		
		dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			} }); 
		dlgAlert.setCancelable(true);
		
		try {dlgAlert.create().show();} catch (WindowManager.BadTokenException e) {}
	}
	
	public void credentialEditFailed() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.failed_to_update_credential));
		dlgAlert.setTitle(getString(R.string.error));
		dlgAlert.setPositiveButton(getString(R.string.ok), null);
		dlgAlert.setCancelable(true);
		try {dlgAlert.create().show();} catch (WindowManager.BadTokenException e) {}
	}
	
	public void credentialEditSuccess() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.credential_updated_successfully));
		dlgAlert.setTitle(getString(R.string.updated));
		
		dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			} }); 
		dlgAlert.setCancelable(true);
		
		try {dlgAlert.create().show();} catch (WindowManager.BadTokenException e) {}
	}
	
	private AlertDialog showTosMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg;
		// Uses the provider's terms label as the message when one was given, otherwise a default
		// accept text.
		if(mProvider.tncLabel != null) {
			msg = mProvider.tncLabel;
		} else {
			msg = getString(R.string.default_tc_accept);
		}
		
		builder.setMessage(msg);
		// Not cancelable, so it closes only through one of its buttons or through onPause.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.accept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        // Cleared first so a later onResume does not show the dialog again after
                        // acceptance.
                        tosShown = false;
						
                        // Fields are read again here because this dialog may have been rebuilt
                        // after a resume; they hold what Save validated unless edited since.
                        String u = null;
						String p = null;
						if (mProviderUsername != null)
							if (mProviderUsername.getText() != null)
								u = mProviderUsername.getText().toString().trim();
						if (mProviderPassword != null)
							if (mProviderPassword.getText() != null)
								p = mProviderPassword.getText().toString().trim();
						
						dialog.cancel();
						final SimpleProgressDialog progress = 
				                    SimpleProgressDialog.show(ProviderAddActivity.this, null, null, true, true, null);
						final String username = u;
						final String password = p;
						new Thread()
						{
							public void run()
							{
								final boolean ret = mEasyWiFi.credentialAdd(mProvider.provId,  username, password); 
								progress.dismiss();
								runOnUiThread(new Runnable() {
									public void run() {
										if (ret == true)
											credentialAddSuccess();
										else
											credentialAddFailed();
									}
								});
							}
						}.start();
					}
				});
		builder.setNeutralButton(getString(R.string.decline),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        tosShown = false;
						dialog.cancel();
					}
				});
		if(mProvider.tncLabel != null) {
			// View is offered only with a tncLabel. It opens ProviderTncActivity without clearing
			// tosShown, so when the user returns, onResume shows the terms dialog again.
			builder.setNegativeButton(getString(R.string.view),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent();
						i.setClassName(getPackageName(), ProviderTncActivity.class.getName());
						startActivity(i);
					}
				});
		}
		
		AlertDialog alert = builder.create();
		alert.show();
		
		return alert;
	}
	
	/**
	 * Asks before deleting; Yes runs credentialDelete on a worker thread the same way Save runs
	 * credentialEdit. The result is always false, and the Delete click handler ignores it.
	 */
	private boolean showDeleteConfirmation() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.network_will_be_removed_confirm);
		
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						final SimpleProgressDialog progress = 
			                    SimpleProgressDialog.show(ProviderAddActivity.this, null, null, true, true, null);
						new Thread()
						{
							public void run()
							{
								final boolean ret = mEasyWiFi.credentialDelete(mProvider.provId); 
								progress.dismiss();
								runOnUiThread(new Runnable() {
									public void run() {
									if (ret == true)
										credentialDeleteSuccess();
									else
										credentialDeleteFailed();
									}
								});
							}
						}.start();
					}
				});
		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		return false;
	}
}
