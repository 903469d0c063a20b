/*
 * When a broadcast arrives and isLTENetwork reports LTE, logs the first reported cell if it is an
 * LTE cell and passes it to the diagnostics view.
 */
package com.ixvirio.offloader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotRadioControl;

import java.util.List;

/**
 * Test class for logging LTE info
 */
public class LTEReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String data = "";
		Object s = context.getSystemService(Context.TELEPHONY_SERVICE);
		// getAllCellInfo and CellInfoLte exist from API level 17, so only versions above Jelly
		// Bean (API 16) reach them.
		if (s != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			TelephonyManager manager = (TelephonyManager) s;
			if (manager.getAllCellInfo() == null) {
				Hotspot.hotspotLog("LTETest2", "Cell Info is null!");
			} else {
				if (HotspotRadioControl.isLTENetwork()) {
					// When isLTENetwork() reports LTE, the first reported cell is used if it is an
					// LTE cell.
					List<CellInfo> cells = manager.getAllCellInfo();
					if (cells != null && !cells.isEmpty() && cells.get(0) instanceof CellInfoLte) {
						CellInfoLte info = (CellInfoLte) cells.get(0);
						data += info.toString();
						Hotspot.hotspotLog("LTETest2", data);
						// Only a first cell of the LTE type gets here; a non-LTE first cell or an
						// empty list leaves the view untouched.
						DiagToolActivity.ExperienceViewActivity.refreshCellInfo(info);
					}
				}
			}
		}
	}

}
