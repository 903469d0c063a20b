package com.ixvirio.hotspot;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.WebView;

import com.ixvirio.offloader.FlurryHotspotAnalytics;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers. SSIDs travel through the engine in hex form: the lower-case hex of the SSID's
 * UTF-8 bytes, as made by {@link #hexString}.
 */
public class HotspotUtil {

    private static final String TAG = "HotspotUtil";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Hex form of a WifiConfiguration SSID: a quoted SSID is the text between the quotes; an
     * unquoted one is already hex and is only lower-cased.
     */
    public static String hexSSID(String cfgSsid) {
        if (cfgSsid == null) return null;
        if (cfgSsid.length() >= 2 && cfgSsid.startsWith("\"") && cfgSsid.endsWith("\""))
            return hexString(cfgSsid.substring(1, cfgSsid.length() - 1));
        return cfgSsid.toLowerCase();
    }

    /** Lower-case hex of the UTF-8 bytes of s, e.g. "ab" gives "6162". */
    public static String hexString(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(UTF8)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Decodes the hex form back to text; a string that is not hex is returned unchanged. */
    public static String unhexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) return hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return hex;
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return new String(bytes, UTF8);
    }

    /** BSSID without separators, lower case: "00:1A:2b:..." gives "001a2b...". */
    public static String stripBssid(String bssid) {
        if (bssid == null) return null;
        return bssid.replace(":", "").toLowerCase();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of s (32 characters), or null for null. */
    public static String md5(String s) {
        if (s == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** A random number of exactly the given count of decimal digits (1 to 18). */
    public static long generateRandom(int digits) {
        long low = 1;
        for (int i = 1; i < digits; i++) low *= 10;
        long range = low * 9;
        long r = (sRandom.nextLong() & Long.MAX_VALUE) % range;
        return low + r;
    }

    /** An Android system property (android.os.SystemProperties), or null when unavailable. */
    public static String getAndroidSystemProperty(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "getAndroidSystemProperty " + name + ": " + e);
            return null;
        }
    }

    /** The time in ms since the epoch, formatted with a SimpleDateFormat pattern. */
    public static String getDateString(long when, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(when));
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * True when ssid (as SSID.toString() prints it) is in the comma-separated list of the
     * "static_blacklisted_ssids" resource, whose entries are trimmed. Such networks are never used.
     */
    public static boolean isStaticallyBlacklisted(Context context, String ssid) {
        String list = ResourceHelper.getString(context, "static_blacklisted_ssids");
        if (list == null) return false;
        for (String s : list.split(",")) {
            if (s.trim().length() > 0 && s.trim().equals(ssid)) return true;
        }
        return false;
    }

    /** Current time in ms since the epoch. */
    public static long timeNow() {
        return System.currentTimeMillis();
    }

    /** The app's analytics implementation. Each call makes a new one, which opens a session. */
    public static HotspotAnalytics selectHotspotAnalytics(Context context) {
        return new FlurryHotspotAnalytics(context);
    }

    /** Pauses the WebView's processing, if there is one. */
    public static void callWebViewOnPause(WebView webView) {
        if (webView != null) webView.onPause();
    }

    public static void callWebViewOnResume(WebView webView) {
        if (webView != null) webView.onResume();
    }
}
