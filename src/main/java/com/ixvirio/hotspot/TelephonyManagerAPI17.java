/*
 * Picks the registered cell from the telephony service's full cell list and reads its cell id or
 * location/tracking area code according to the radio type. getCellInfo makes the choice: a
 * registered LTE cell ends the scan at once, otherwise the last registered GSM, CDMA or (API 18
 * and up) WCDMA entry wins. getCi_API17 and getLac_API17 each call getCellInfo afresh, so two
 * calls may see different cells. Both return Integer.MAX_VALUE when no cell is chosen.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * A class to leverage APIs from TelephonyManager which are only available in
 * API 17.
 */
public class TelephonyManagerAPI17 {

    /**
     * Used only to reach the telephony system service on each getCellInfo call.
     */
    private Context mContext;

    TelephonyManagerAPI17(Context ctx) {
        mContext = ctx;
    }

    /* Returns the cell id of the registered cell, or Integer.MAX_VALUE if unknown. */
    int getCi_API17() {
        
        // Stays Integer.MAX_VALUE when getCellInfo returns null, because every instanceof test
        // below is false for null.
        int retVal = Integer.MAX_VALUE;
        CellInfo cellInfo = getCellInfo();

        if (cellInfo instanceof CellInfoLte) {
            retVal = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
        } else if (cellInfo instanceof CellInfoGsm) {
            retVal = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
        } else if (cellInfo instanceof CellInfoCdma) {
            // CDMA has no cell id of this kind; the base station id is returned in its place.
            retVal = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
        } else if (cellInfo instanceof CellInfoWcdma) {
            // WCDMA identity fields are read only from API 18 (JELLY_BEAN_MR2) on; below that the
            // sentinel is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                retVal = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
        }
        
        return retVal;
    }

    /* Returns the location/tracking area code of the registered cell, or Integer.MAX_VALUE if unknown. */
    int getLac_API17() {

        int retVal = Integer.MAX_VALUE;
        CellInfo cellInfo = getCellInfo();

        if (cellInfo instanceof CellInfoLte) {
            // For LTE the tracking area code stands in for the location area code.
            retVal = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
        } else if (cellInfo instanceof CellInfoGsm) {
            retVal = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
        } else if (cellInfo instanceof CellInfoCdma) {
            // CDMA yields 0 here, which differs from the Integer.MAX_VALUE returned when no cell
            // is found.
            retVal = 0; //No LAC value.
        } else if (cellInfo instanceof CellInfoWcdma) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                retVal = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
        }

        return retVal;
    }

    /**
     * Helper function to return the CellInfo of a registered cell.
     */
    CellInfo getCellInfo() {
        // Stays null when the list is null or empty, or holds no registered cell of a handled
        // type.
        CellInfo retVal = null;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getAllCellInfo may return null, hence the check below.
        List<CellInfo> cellInfoList = tm.getAllCellInfo();

        if (cellInfoList != null) {
            // Later matches overwrite earlier ones unless LTE breaks out. Example: registered
            // [GSM, CDMA] returns the CDMA entry; registered [GSM, LTE, CDMA] returns LTE.
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo.isRegistered()) {
                    if (cellInfo instanceof CellInfoLte) {
                        /* LTE is best, if we find first instance we are done */
                        retVal = cellInfo;
                        break;
                    } else if (cellInfo instanceof CellInfoGsm) {
                        retVal = cellInfo;
                    } else if (cellInfo instanceof CellInfoCdma) {
                        retVal = cellInfo;
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        // Below API 18 a registered WCDMA entry is skipped, leaving any earlier
                        // pick in place.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            retVal = cellInfo;
                    }
                }
            }
        }
        return retVal;
    }
}
