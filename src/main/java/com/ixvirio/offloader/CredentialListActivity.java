/*
 * Lists the user's stored credentials, read from an EasyWiFiManager service, and opens
 * ProviderAddActivity to edit a tapped entry or ProviderListActivity to add one. Each resume shows
 * a cancellable progress dialog and clears the list. It then loads, either at once or after the
 * manager's serviceConnected callback. The load runs on a worker thread that turns each returned
 * map into a CredentialEntry and posts an ArrayAdapter back to the UI thread. Cancelling the
 * dialog sets queryInterrupted, so a load that has not yet reached the adapter step leaves the
 * list empty. Pausing closes the manager and hides the dialog.
 */
package com.ixvirio.offloader;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixvirio.hotspot.EasyWiFiManager;
import com.ixvirio.hotspot.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.SimpleProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CredentialListActivity extends ListActivity {

    /**
     * Written by the loader thread and read by it to build the adapter; null when the manager is
     * gone or returns no list.
     */
    ArrayList<CredentialEntry> credentials = null;
    private SimpleProgressDialog mProgress = null;
    private EasyWiFiManager mEasyWiFi = null;
    /**
     * Set by the dialog's cancel listener on the UI thread, and read and cleared by the loader
     * thread; onResume also clears it before each load.
     */
    private boolean queryInterrupted = false;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // The left-icon feature must be requested before setContentView and its drawable set after
        // it, so the same condition (flag on, platform below Honeycomb) guards both steps.
        if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setContentView(R.layout.credential_list);
        
        if (getResources().getBoolean(R.bool.display_app_logo_in_title_all_platforms) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.easywifi);
        }

        Button button = (Button) findViewById(R.id.credential_list_layout_add_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddAccountActivity();
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Dropping the manager here means the next onResume builds a new one and waits for
        // serviceConnected before loading.
        if(mEasyWiFi != null){
            mEasyWiFi.close();
            mEasyWiFi = null;
        }
        hideProgress();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mEasyWiFi != null){
            mEasyWiFi.close();
            mEasyWiFi = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        queryInterrupted = false;
        
        showProgress();
        // Clearing the adapter hides the previous list while the new load runs.
        setListAdapter(null);
        
        // A live manager can be queried at once; otherwise the load is started from
        // serviceConnected.
        if(mEasyWiFi != null){
            onResumeContinued();
            
        } else {
            mEasyWiFi = new EasyWiFiManager(this, new EasyWiFiManagerCallbacks() {

                @Override
                public void serviceConnected() {
                    onResumeContinued();
                }
                @Override
                public void serviceDisconnected() {
                    // Don't care here
                }
            });
        }
    }

    public void onResumeContinued() {
        // Captures the dialog shown for this load, so the thread hides only that one; if it was
        // cancelled or replaced by a newer resume, mProgress differs and is left alone.
        final SimpleProgressDialog progress = mProgress;
        
        new Thread() {
            
            @Override
            public void run() {
                
                if (!queryInterrupted) {
                    parseCredentialList();
                
                    // Checked again after the service call, since the user may cancel while it
                    // runs.
                    if( !queryInterrupted ){
                        
                        // A null or empty result posts no adapter, so the list stays cleared.
                        if( credentials != null && credentials.size() > 0) {
                            final ArrayAdapter<CredentialEntry> arrayAdapter = new ArrayAdapter<CredentialEntry>(CredentialListActivity.this,
                                    android.R.layout.simple_list_item_1,
                                    credentials);
                            
                            CredentialListActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setListAdapter(arrayAdapter);
                                }
                            });
                        }
                    }  
                }
                
                // Resets the flag so a cancel of this load does not skip the next one.
                queryInterrupted = false;
            
                CredentialListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgress == progress) {
                            hideProgress();
                        }
                    }
                });
                
            }
            
        }.start();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Text extras are added only when non-null, so absent fields stay absent for the next
        // screen; authType and provId are always sent, as 0 when the service map lacked them.
        CredentialEntry cred = (CredentialEntry) l.getItemAtPosition(position);
        Intent i = new Intent();
        i.setClassName(getPackageName(), ProviderAddActivity.class.getName());
        if (cred.name != null)         i.putExtra("name", cred.name);
        if (cred.description != null)  i.putExtra("description", cred.description);
        if (cred.type != null)         i.putExtra("type", cred.type);
        if (cred.help != null)         i.putExtra("help", cred.help);
        if (cred.usernameLabel != null) i.putExtra("usernameLabel", cred.usernameLabel);
        if (cred.tncLabel != null)     i.putExtra("tncLabel", cred.tncLabel);
        if (cred.tncUrl != null)       i.putExtra("tncUrl", cred.tncUrl);
        i.putExtra("authType", cred.authType);        
        i.putExtra("provId", cred.provId);
        i.putExtra("editing", true);
        startActivity(i);
    }

    private void showAddAccountActivity() {
        Intent i = new Intent(this, ProviderListActivity.class);
        startActivity(i);   
    }

    @SuppressWarnings("unchecked")
    private void parseCredentialList() {

        EasyWiFiManager easyWiFi = mEasyWiFi;
        // The manager is read once into a local, because onPause may null the field while this
        // runs on the worker thread.
        List list = easyWiFi != null ? easyWiFi.credentialList() : null;
        if( list != null ){
            credentials = new ArrayList<CredentialEntry>();

            int listsize = list.size();
            for (int i = 0; i < listsize; i++) {
                // Each element is cast to a map of String keys; a value of another type in a
                // String or Integer field throws ClassCastException and ends the worker thread.
                Map map = (Map<String,Object>)(list.get(i));
                CredentialEntry entry = new CredentialEntry();

                entry.name = (String) map.get("name");
                entry.description = (String) map.get("description");
                entry.type = (String) map.get("type");
                entry.help = (String) map.get("help");
                entry.usernameLabel = (String) map.get("usernameLabel");
                entry.tncLabel = (String) map.get("tncLabel");
                entry.tncUrl = (String) map.get("tncUrl");

                // Numeric fields may be absent; leave the defaults then
                if (map.get("authType") != null) 
                    entry.authType = (Integer) map.get("authType");

                if (map.get("provId") != null) 
                    entry.provId = (Integer) map.get("provId");
                
                credentials.add(entry);

            }

        } else {
            credentials = null;
        }
    }

    private void showProgress() {
        if (mProgress == null) {
            // The dialog can be cancelled; cancelling forgets it and marks the running load as
            // interrupted.
            mProgress = SimpleProgressDialog.show(CredentialListActivity.this, null, null, true, true, new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    mProgress = null;
                    queryInterrupted = true;
                }
            });
        }
    }

    /**
     * Safe to call repeatedly: it dismisses only when a dialog is held, then forgets it.
     */
    private void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private static class CredentialEntry {
        String name;
        String description;
        String type;
        String help;
        String usernameLabel;
        String tncLabel;
        String tncUrl;
        int authType;
        int provId;

        @Override
        public String toString() {
            // ArrayAdapter calls toString for each row's text, so the row shows the credential
            // name.
            return name;
        }
    }
}
