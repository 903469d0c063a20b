package com.ixvirio.hotspot;

import android.content.Context;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Events that evaluation mode records as system events. EvalModeManager looks them up by name: the
 * first group shares its names with NetworkInfo.DetailedState, the others are the names of the
 * hotspot, feature and blackhole-avoidance actions. Only enabled events are recorded.
 */
public enum EvalModeEvent {
    IDLE(false, "Wi-Fi idle", null),
    SCANNING(false, "Wi-Fi scanning", null),
    CONNECTING(false, "Wi-Fi connecting", null),
    AUTHENTICATING(false, "Wi-Fi authenticating", null),
    OBTAINING_IPADDR(false, "Wi-Fi obtaining IP address", null),
    CONNECTED(true, "Wi-Fi connected", null),
    SUSPENDED(false, "Wi-Fi suspended", null),
    DISCONNECTING(false, "Wi-Fi disconnecting", null),
    DISCONNECTED(true, "Wi-Fi disconnected", null),
    FAILED(true, "Wi-Fi connection failed", null),
    BLOCKED(true, "Wi-Fi access blocked", null),
    VERIFYING_POOR_LINK(false, "Wi-Fi verifying poor link", null),
    CAPTIVE_PORTAL_CHECK(false, "Wi-Fi captive portal check", null),

    /** Titled by app strings, which the eval status page compares the stored title with. */
    OS_WIFI_ENABLED(true, null, null),
    OS_WIFI_DISABLED(true, null, null),

    LOGIN_STARTED(true, "Login started", "Logging in to the hotspot"),
    LOGIN_FAILED(true, "Login failed", "The hotspot login failed"),
    LOGIN_SUCCESSFUL(true, "Login successful", "Logged in to the hotspot"),
    LOGIN_NONE_REQUIRED(true, "No login required", "The network needs no login"),
    LOGIN_NO_ACCOUNT(true, "No account", "No account is stored for the hotspot"),
    LOGIN_NEED_TC_ACCEPT(true, "Terms and conditions", "The hotspot's terms and conditions must be accepted"),
    BLACKLISTING_HS(true, "Blacklisting hotspot", "The hotspot was added to the blacklist"),

    BHA_STATE_CHANGE(true, "Blackhole avoidance state", null),
    BHA_ACTION(true, "Blackhole avoidance action", null);

    /** BHA_STATE_CHANGE values, as the bha.state classes send them. */
    private static final String[] BHA_STATES = { "Inactive", "Idle", "Measuring traffic",
            "Warning user", "Active" };
    /** BHA_ACTION values, as the bha.state classes send them. */
    private static final String[] BHA_ACTIONS = { "Warning dismissed", "User ignored the network",
            "User disconnected: Wi-Fi disabled", "User ignored the network: remembered",
            "User disconnected: network removed", "Network is remembered as ignored",
            "Traffic sufficient: no action", "Traffic insufficient: Wi-Fi disabled" };

    private final boolean mEnabled;
    private final String mTitle;
    private final String mDesc;

    EvalModeEvent(boolean enabled, String title, String desc) {
        mEnabled = enabled;
        mTitle = title;
        mDesc = desc;
    }

    public static boolean isEnabled(EvalModeEvent event) {
        return event.mEnabled;
    }

    public static String getTitleString(Context ctx, EvalModeEvent event) {
        if (event == OS_WIFI_ENABLED) {
            return ResourceHelper.getString(ctx, "eval_system_title_wifi_enabled");
        }
        if (event == OS_WIFI_DISABLED) {
            return ResourceHelper.getString(ctx, "eval_system_title_wifi_disabled");
        }
        return event.mTitle;
    }

    /** The title followed by the SSID the event concerns. */
    public static String getTitleString(Context ctx, EvalModeEvent event, SSID ssid) {
        return getTitleString(ctx, event) + ": " + ssid;
    }

    /** A connection state change, described with the last decision before it. */
    public static String getDescString(Context ctx, EvalModeEvent event, EvalModeReason reason) {
        return event.mTitle + " after decision: " + EvalModeReason.getDecisionString(ctx, reason);
    }

    /** The description of a hotspot or feature action. */
    public static String getUniqueDesc(Context ctx, EvalModeEvent event) {
        return event.mDesc;
    }

    /** The blackhole-avoidance state or action that value stands for. */
    public static String getBlackholeString(Context ctx, EvalModeEvent event, int value) {
        return (event == BHA_STATE_CHANGE ? BHA_STATES : BHA_ACTIONS)[value];
    }

    /** Says whether the app's radio control or something else turned Wi-Fi on or off. */
    public static String getWifiOnOffDescString(Context ctx, EvalModeEvent event, boolean byWrc) {
        String change = event == OS_WIFI_ENABLED ? "Wi-Fi turned on" : "Wi-Fi turned off";
        return change + (byWrc ? " by radio control" : " by the user or another app");
    }
}
