/*
 * Routes broadcast intents by their action string to one of four handlers: saving view pager pages
 * through OffloaderUtils, reading slider policy extras and passing them to CuratorService, opening
 * the home network detection dialog, and loading HotspotResources. A null action is only logged,
 * and any other action is ignored. Every path is wrapped in a catch, so a failing handler is
 * logged and no exception escapes the receiver.
 */
package com.ixvirio.offloader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.offloader.HotspotResources;
import com.ixvirio.offloader.OffloaderUtils;
import com.ixvirio.offloader.curatorService.CuratorService;
import com.ixvirio.offloader.standardDialogs.hnd.HNDDialog;

/**
 * Custom Intent Receiver
 * 
 * Listen for what ever events we have registered too.
 * 
 */
public class OffloaderIntentReceiver extends BroadcastReceiver
{
  private static final String TAG = "OffloaderIntentReceiver";

  /**
   * When an intent is received, decide if we're interested.
   * If we are, act upon it.
   * @param context current application context
   * @param intent information received.
   */
  @Override
  public void onReceive (Context context, Intent intent)
  {
    // Exception is caught first and then Throwable, so errors as well as exceptions from any
    // handler are logged and do not escape onReceive.
    try
    {
      String action = intent.getAction ();
      if (action == null)
      {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a null action");
      }
      else if (action.equals("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages"))
      {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a request for UI View pages");
        processViewPages(context, intent);
      }
      else if (action.equals("com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED"))
      {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a request for a Slider Policy Update");
        processSliderPolicy(context, intent);
      }
      else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow"))
      {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a request for a home network detection dialog");
        // The whole intent is handed to HNDDialog, so any extras the dialog needs are read there
        // rather than here.
        HNDDialog.createDialog(context, intent);

      }
      else if (action.equals("com.ixvirio.offloader.action.LOAD_RESOURCES"))
      {
        // This branch writes no log line, unlike the other three.
        HotspotResources.init(context);
      }     
    }
    catch (Exception ex)
    {
      Hotspot.hotspotLogStackTrace(TAG, ex);
    }
    catch (Throwable th)
    {
      Hotspot.hotspotLogStackTrace(TAG, th);
    }
  }

  /**
   * Update the view pager pages configuration.
   * @param context current application context
   * @param intent information about the view pager pages
   */
  private final void processViewPages(Context context, Intent intent)
  {
    try
    {
      Hotspot.hotspotLog(TAG, "Receiver got SERVICE_UPDATE_UI_VIEW_PAGES");
      // If the extra is absent, getStringArrayExtra returns null, and that null is passed to
      // updateViewPagesPreferences unchanged.
      String [] newPages = intent.getStringArrayExtra("view-pager-pages");
      OffloaderUtils.updateViewPagesPreferences(context, newPages);
    }
    catch (Exception ex)
    {
      Hotspot.hotspotLogStackTrace(TAG, ex);
    }
  }

  /**
   * Received a slider policy change.
   * @param context current application context
   * @param intent extras carrying the slider position and hysteresis configuration
   */
  private final void processSliderPolicy(Context context, Intent intent)
  {
    try
    {
      Hotspot.hotspotLog(TAG, "Receiver got SLIDER_POLICY_UPDATED");

      // These are the fallbacks CuratorService receives when an extra is missing: position 0.0 and
      // an empty configuration.
      double position = 0.0;
      String configuration = "";

      Bundle b = intent.getExtras();
      // CuratorService is started only when a Bundle exists, even if that Bundle holds neither
      // key; with no extras nothing is forwarded.
      if (b == null)
      {
        Hotspot.hotspotLog(TAG, "null - no extras");
      }
      else
      {
        // Keys are compared ignoring case, but each value is then read back under the exact
        // constant name.
        for (String s : b.keySet())
        {
          Hotspot.hotspotLog(TAG, "extra : " + s);
          if (s.equalsIgnoreCase("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION"))
          {
            Object o = b.get(s);
            Log.d(TAG, "o=" + o.toString() + ":" + o.getClass());
            // The position may arrive as a Double or as text; for example, the String "0.75" gives
            // 0.75. Any other type leaves position at 0.0. A non-numeric string makes
            // Double.valueOf throw, the catch below logs it, and nothing is forwarded.
            if (o instanceof Double)
            {
              position = b.getDouble("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION");
            }
            if (o instanceof String)
            {
              position = Double.valueOf(b.getString("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION")).doubleValue();
            }
          }
          if (s.equalsIgnoreCase("com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION"))
          {
            Object o = b.get(s);
            Hotspot.hotspotLog(TAG, "o=" + o.toString() + ":" + o.getClass());
            // Only a String value is taken; for any other type the configuration stays empty.
            if (o instanceof String)
            {
              configuration = b.getString("com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION");
            }
          }
        }
        // This is called once, after the loop, so both extras are collected whatever order keySet
        // returns them in.
        CuratorService.startActionSliderUpdate(context, Double.valueOf(position), configuration);
      }
    }
    catch (Exception ex)
    {
      Hotspot.hotspotLogStackTrace(TAG, ex);
    }
  }
}
