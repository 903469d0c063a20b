/*
 * Shows the VPN permission activity on each received broadcast when doDisplay reports it should be
 * displayed.
 */
package com.ixvirio.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the VPN permission activity when it needs to be displayed.
 */
class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VpnPermissionContainerActivity.doDisplay(context)) {
            Intent i = new Intent(context, VpnPermissionContainerActivity.class);
            // Starting an activity from a receiver's context needs NEW_TASK; SINGLE_TOP reuses an
            // instance already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
