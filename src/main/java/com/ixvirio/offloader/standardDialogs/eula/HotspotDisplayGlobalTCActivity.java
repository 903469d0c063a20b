/*
 * A version of the EULA activity that looks up its layout and view ids by resource name through
 * ResourceHelper instead of R constants. Accept and decline both act at once, setting RESULT_OK or
 * RESULT_CANCELED for the caller, with no confirmation step. Leaving the app finishes the
 * activity, and each onStop calls HotspotEulaActions.doStop.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Display the global TC if that's what we're using.
 * 
 */
public class HotspotDisplayGlobalTCActivity extends HotspotGlobalEULADisplay implements HotspotEulaResponses
{
  private static final String TAG = "HotspotDisplayGlobalTCActivity";

  @Override
  public void setContentView ()
  {
    // The id is looked up by name, so the layout must be named "eula" in the resources
    // ResourceHelper reads. Each getter below also looks up its id by name on every call.
    setContentView(ResourceHelper.getId(getApplicationContext(), "eula"));
  }

  @Override
  public void endOnCreate ()
  {
    // Passes this activity as both the context and the responses target.
    HotspotEulaActions.getInstance().doStart(this, this);
  }

  @Override
  public WebView getWebView ()
  {
    return (WebView) findViewById(ResourceHelper.getId(getApplicationContext(), "eula_webview"));
  }

  @Override
  public Button getAcceptButton ()
  {
    return (Button) findViewById(ResourceHelper.getId(getApplicationContext(), "eula_accept"));
  }

  @Override
  public Button getDeclineButton ()
  {
    return (Button) findViewById(ResourceHelper.getId(getApplicationContext(), "eula_decline"));
  }

  @Override
  public LinearLayout getBottomView ()
  {
    return (LinearLayout) findViewById(ResourceHelper.getId(getApplicationContext(), "eula_bottom"));
  }

  @Override
  public void onUserLeaveHint()
  {
    // Only finishes the activity; unlike DisplayGlobalEULAActivity, no dialog state is cleared
    // here.
    if (!isFinishing())
    {
      finish();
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
    // doStop is called on every stop, including a move to the background.
    HotspotEulaActions.getInstance().doStop();
  }

  /**
   * call the service to accept the EULA immediately.
   * @param v view that the click occurred on.
   */
  public void eulaAccept (View v)
  {
    Hotspot.hotspotLog(TAG, "Global TC accept");
    setResult(Activity.RESULT_OK);
    HotspotEulaActions.getInstance().doAcceptTerms();
  }

  /**
   * call the service to decline the EULA immediately.
   * @param v view that the click occurred on.
   */
  public void eulaDecline (View v)
  {
    Hotspot.hotspotLog(TAG, "Global TC decline");
    // RESULT_CANCELED tells the caller the terms were declined. The decline is sent at once,
    // without a confirm dialog.
    setResult(Activity.RESULT_CANCELED);
    HotspotEulaActions.getInstance().doDeclineTerms();
  }

  @Override
  public void closeAllDialogs()
  {
    // Dismisses the dialog held in HotspotIntroActivity's dialog field, not one owned by this
    // activity.
    HotspotIntroActivity.dialog.dismissAlert();
  }

  @Override
  public void finishActivity()
  {
    finish();
  }
}
