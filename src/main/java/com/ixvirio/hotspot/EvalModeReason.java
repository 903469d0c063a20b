package com.ixvirio.hotspot;

import android.content.Context;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Why a connection decision was made, as recorded by EvalModeManager.addDecisionEvent. Each reason
 * carries the decision it stands for and its own description.
 */
public enum EvalModeReason {
    REASON_UNKNOWN("Unknown", "Reason unknown");

    private final String mDecision;
    private final String mReason;

    EvalModeReason(String decision, String reason) {
        mDecision = decision;
        mReason = reason;
    }

    public static String getDecisionString(Context ctx, EvalModeReason reason) {
        return reason.mDecision;
    }

    /**
     * The reason followed by the mode the connection preference selects (below 0.33 Wi-Fi, above
     * 0.67 mobile, else best performance, as on the eval history page) and whether the mobile
     * network is LTE, e.g. "Reason unknown (Best performance, mobile on LTE)".
     */
    public static String getReasonForModeAndLte(Context ctx, EvalModeReason reason, double pref,
            boolean isLte) {
        String mode = ResourceHelper.getString(ctx, pref < 0.33 ? "eval_wifi_text"
                : pref > 0.67 ? "eval_cellular_text" : "eval_best_text");
        return reason.mReason + " (" + mode + (isLte ? ", mobile on LTE" : "") + ")";
    }
}
