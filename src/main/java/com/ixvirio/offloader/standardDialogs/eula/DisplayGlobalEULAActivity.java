/*
 * An activity that shows the global EULA using layout and view ids from this app's R class,
 * handing them to the inherited HotspotGlobalEULADisplay through overridden hooks. Accept goes
 * straight to HotspotEulaActions. Decline first opens a GlobalTCConfirmDialog, which is kept in
 * the shared static dialog field and marked by the dialogUp flag. Leaving the app, finishing,
 * pausing and resuming all clear that dialog state. Each onStop sends a service intent reporting
 * that the EULA screen is no longer displayed.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.offloader.R;

/**
 * Activity to display the Global EULA.
 * 
 *
 */
public class DisplayGlobalEULAActivity extends HotspotGlobalEULADisplay implements HotspotEulaResponses
{
  private static final String TAG = "DisplayGlobalEULAActivity";

  /**
   * This method is static so code without an instance can close the confirm dialog. The flag is
   * cleared first. An IllegalArgumentException from dismissing is swallowed, and the dialog
   * reference is set to null in every case.
   */
  public static void dismissPopup()
  {
    dialogUp = false;
    try
    {
      Hotspot.hotspotLog(TAG, "dismissing alert " + TAG + " statically");
      if (dialog != null)
      {
        clearDialog();
        dialog.dismissAlert();
        Hotspot.hotspotLog(TAG, "dismissed alert " + TAG + " statically");
      }
    }
    catch (IllegalArgumentException e)
    {
    }
    dialog = null;
  }

  @Override
  public void setContentView()
  {
    setContentView(R.layout.eula);
  }

  @Override
  public void endOnCreate ()
  {
    // Passes the base context and this activity, as the responses target, to HotspotEulaActions.
    HotspotEulaActions.getInstance().doStart(getBaseContext(), this);
  }

  @Override
  public WebView getWebView()
  {
    return (WebView) findViewById(R.id.eula_webview);
  }

  @Override
  public Button getAcceptButton()
  {
    return (Button) findViewById(R.id.eula_accept);
  }

  @Override
  public Button getDeclineButton()
  {
    return (Button) findViewById(R.id.eula_decline);
  }

  @Override
  public LinearLayout getBottomView()
  {
    return (LinearLayout) findViewById(R.id.eula_bottom);
  }

  @Override
  public void onUserLeaveHint()
  {
    // Pressing home or switching apps closes the activity instead of leaving it in the background.
    // The isFinishing check stops a second finish when one is already under way.
    if (!isFinishing())
    {
      dialogUp = false;
      clearDialog();
      finish();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Any open confirm dialog is cleared on both resume and pause, so it never outlives a
    // visibility change.
    if (dialogUp)
    {
      clearDialog();
    }
  }
  @Override
  public void onPause()
  {
    super.onPause();
    if (dialogUp)
    {
      clearDialog();
    }    
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // setPackage keeps the service intent inside this app. displayed=false is sent on every stop,
    // including a plain move to the background.
    Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
    i.setPackage(getPackageName());
    i.putExtra("displayed", false);
    startService(i);
  }

  /**
   * call the service to accept the EULA immediately.
   * @param v view that the click occurred on.
   */
  public void eulaAccept (View v)
  {
    setResult(Activity.RESULT_OK);
    HotspotEulaActions.getInstance().doAcceptTerms(); 
  }

  /**
   * Dialog to check that they really did mean to decline.
   * 
   */
  public void eulaDecline (View v)
  {
    // Stores the new dialog in the shared static field so that dismissPopup and clearDialog can
    // reach it later.
    dialog = new GlobalTCConfirmDialog();
    dialog.display(this);
    dialogUp = true;
  }

  @Override
  public void closeAllDialogs()
  {
  }

  @Override
  public void finishActivity()
  {
    // Uses the same guarded cleanup and finish as onUserLeaveHint.
    if (!isFinishing())
    {
      dialogUp = false;
      clearDialog();
      finish();
    }
  }
}
