package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The policy store every part of the hotspot engine reads.
 * <p>
 * A policy root is a plist dictionary holding one dictionary per named policy: "default" and,
 * optionally, locality names such as "Austin, Texas" (see {@link #setPolicyName}). Two roots are
 * merged key by key, the server one winning: the default client policy shipped as the asset
 * {@value #DEFAULT_POLICY_ASSET}, and the server policy that the hotspot engine stores as
 * {@value #SERVER_POLICY_FILE} in its data directory (files/ixvirio) when it fetches a
 * configuration update. A key is looked up in the selected named policy, then in "default".
 * <p>
 * Registered {@link PolicyOverride}s answer before the plist. Values set by the user
 * ({@link #setValueBoolean}, {@link #setValueInteger}) are kept in the "hotspotservice"
 * preferences and apply only while the policy lists the key in its "user-settable" array. The
 * selected policy name is kept there too, so every instance reads the same policy.
 * <p>
 * {@link #reloadPolicy} saves the server policy this instance had been using as
 * {@value #OLD_POLICY_FILE} before reading the new one; an instance made with
 * {@code HotspotPolicy(context, true)} reads that previous policy, so a configuration update can
 * be compared against it.
 */
public class HotspotPolicy {

    /**
     * A source of policy values that takes precedence over the plist. getValue returns null for
     * a key it does not override; updatePolicy rereads the override's own settings.
     */
    public interface PolicyOverride {
        void updatePolicy();
        Object getValue(String key);
    }

    private static final String TAG = "HotspotPolicy";

    static final String DEFAULT_POLICY_ASSET = "policy/default_client_policy.plist";
    static final String SERVER_POLICY_FILE = "policy.plist";
    static final String OLD_POLICY_FILE = "policy.old.plist";
    static final String DEFAULT_POLICY_NAME = "default";
    static final String KEY_USER_SETTABLE = "user-settable";

    private static final String PREFS = "hotspotservice";
    private static final String PREF_POLICY_NAME = "policy-name";
    private static final String PREF_USER_VALUE = "policy-user-";

    /** The asset never changes while the app runs, so it is parsed once. */
    private static NSDictionary sDefaultClientPolicy = null;

    private final Context mContext;
    private final boolean mOld;
    private final List<PolicyOverride> mOverrides = new CopyOnWriteArrayList<PolicyOverride>();
    private volatile NSDictionary mServerPolicy = null;
    private volatile NSDictionary mRoot = new NSDictionary();

    public HotspotPolicy(Context context) {
        this(context, false);
    }

    /**
     * @param old true for the policy as it was before the last reloadPolicy
     */
    public HotspotPolicy(Context context, boolean old) {
        mContext = context;
        mOld = old;
        load();
    }

    private void load() {
        File file = policyFile(mOld ? OLD_POLICY_FILE : SERVER_POLICY_FILE);
        if (mOld && !file.exists()) file = policyFile(SERVER_POLICY_FILE);
        NSDictionary server = null;
        if (file.exists()) {
            try {
                server = (NSDictionary) PropertyListParser.parse(file);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "cannot read " + file + ": " + e);
            }
        }
        mServerPolicy = server;
        mRoot = merge(defaultClientPolicy(mContext), server);
    }

    private static synchronized NSDictionary defaultClientPolicy(Context context) {
        if (sDefaultClientPolicy == null) {
            InputStream in = null;
            try {
                in = context.getAssets().open(DEFAULT_POLICY_ASSET);
                sDefaultClientPolicy = (NSDictionary) PropertyListParser.parse(in);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "cannot read " + DEFAULT_POLICY_ASSET + ": " + e);
                return new NSDictionary();
            } finally {
                try { if (in != null) in.close(); } catch (Exception e) { }
            }
        }
        return sDefaultClientPolicy;
    }

    /** One dictionary per policy name, holding the client keys overlaid by the server's. */
    private static NSDictionary merge(NSDictionary client, NSDictionary server) {
        NSDictionary root = new NSDictionary();
        for (NSDictionary d : new NSDictionary[] { client, server }) {
            if (d == null) continue;
            for (String name : d.allKeys()) {
                NSObject p = d.objectForKey(name);
                if (!(p instanceof NSDictionary)) continue;
                NSDictionary merged = (NSDictionary) root.objectForKey(name);
                if (merged == null) {
                    merged = new NSDictionary();
                    root.put(name, merged);
                }
                merged.putAll((NSDictionary) p);
            }
        }
        return root;
    }

    private File policyFile(String name) {
        return new File(mContext.getFileStreamPath("ixvirio"), name);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the server policy in use until now as the "old" policy, then rereads the policies.
     */
    public synchronized void reloadPolicy() {
        File old = policyFile(OLD_POLICY_FILE);
        try {
            old.getParentFile().mkdirs();
            PropertyListParser.saveAsXML(mServerPolicy != null ? mServerPolicy : new NSDictionary(), old);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "cannot save " + old + ": " + e);
        }
        load();
    }

    /**
     * Selects the named policy (a locality "City, Area" or "default"). Keys the named policy
     * lacks, or a name the policy does not have, fall back to "default".
     */
    public void setPolicyName(String name) {
        if (name == null) name = DEFAULT_POLICY_NAME;
        prefs().edit().putString(PREF_POLICY_NAME, name).commit();
    }

    public void addOverride(PolicyOverride override) {
        mOverrides.add(override);
    }

    /** The merged policy root: one NSDictionary per policy name. */
    public NSDictionary getRootPolicy() {
        return mRoot;
    }

    private NSObject policyValue(String key) {
        NSDictionary root = mRoot;
        NSObject v = null;
        NSObject named = root.objectForKey(prefs().getString(PREF_POLICY_NAME, DEFAULT_POLICY_NAME));
        if (named instanceof NSDictionary) v = ((NSDictionary) named).objectForKey(key);
        if (v == null) {
            NSObject def = root.objectForKey(DEFAULT_POLICY_NAME);
            if (def instanceof NSDictionary) v = ((NSDictionary) def).objectForKey(key);
        }
        return v;
    }

    /** The value for key as a Java object (Integer, Long, Double, Boolean, String, Map, Object[]). */
    private Object lookup(String key) {
        if (key == null) return null;
        for (PolicyOverride o : mOverrides) {
            Object v = o.getValue(key);
            if (v != null) return v;
        }
        if (isUserSettable(key)) {
            Object v = prefs().getAll().get(PREF_USER_VALUE + key);
            if (v != null) return v;
        }
        return toJava(policyValue(key));
    }

    private static Object toJava(Object v) {
        return (v instanceof NSObject) ? ((NSObject) v).toJavaObject() : v;
    }

    public boolean isUserSettable(String key) {
        Object list = toJava(policyValue(KEY_USER_SETTABLE));
        return (list instanceof Object[]) && Arrays.asList((Object[]) list).contains(key);
    }

    /** @return the value, or null when the policy has none */
    public Integer getValueInteger(String key) {
        Object v = lookup(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.valueOf(((String) v).trim());
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    public int getValueInteger(String key, int defaultValue) {
        Integer v = getValueInteger(key);
        return (v == null) ? defaultValue : v;
    }

    public boolean getValueBoolean(String key, boolean defaultValue) {
        Object v = lookup(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        if (v instanceof String) return Boolean.parseBoolean(((String) v).trim());
        return defaultValue;
    }

    /** @return the value, or false when the policy has none */
    public boolean getValueBoolean(String key) {
        return getValueBoolean(key, false);
    }

    /** @return the value, or null when the policy has none */
    public String getValueString(String key) {
        Object v = lookup(key);
        return (v instanceof String || v instanceof Number || v instanceof Boolean) ? String.valueOf(v) : null;
    }

    public double getValueDouble(String key, double defaultValue) {
        Object v = lookup(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /** Stores a user value; it applies while the key is user settable. */
    public void setValueBoolean(String key, boolean value) {
        prefs().edit().putBoolean(PREF_USER_VALUE + key, value).commit();
    }

    public void setValueInteger(String key, int value) {
        prefs().edit().putInt(PREF_USER_VALUE + key, value).commit();
    }

    /** Drops the user value, so the policy's own value applies again. */
    public void removeValue(String key) {
        prefs().edit().remove(PREF_USER_VALUE + key).commit();
    }

    /**
     * The dictionary under key whose values are dictionaries (e.g. "wifi-hysteresis"); values
     * that are not dictionaries are left out. Empty when the policy has no such key.
     */
    public HashMap<String, HashMap<String, Object>> getDictOfDicts(String key) {
        HashMap<String, HashMap<String, Object>> result = new HashMap<String, HashMap<String, Object>>();
        Object v = lookup(key);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() instanceof Map) {
                    HashMap<String, Object> inner = new HashMap<String, Object>();
                    for (Map.Entry<?, ?> ie : ((Map<?, ?>) e.getValue()).entrySet())
                        inner.put(String.valueOf(ie.getKey()), ie.getValue());
                    result.put(String.valueOf(e.getKey()), inner);
                }
            }
        }
        return result;
    }

    /**
     * Flat XML for a dictionary of dictionaries: a root element named rootName holding one empty
     * child element per outer key, named by that key, with one attribute per inner key. Elements
     * and attributes are in key order, values are written as text (booleans "true"/"false",
     * numbers in Java notation) and XML-escaped; there is no XML declaration. For example:
     * <pre>
     * &lt;WifiHysteresis&gt;&lt;balanced configurable="true" has-hysteresis="true" hysteresis="3" position="0.5"/&gt;&lt;/WifiHysteresis&gt;
     * </pre>
     */
    public String encodeFlatXml(Map<String, ? extends Map<String, Object>> dict, String rootName) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(rootName).append('>');
        if (dict != null) {
            for (String name : new TreeSet<String>(dict.keySet())) {
                sb.append('<').append(name);
                Map<String, Object> values = dict.get(name);
                if (values != null) {
                    for (String attr : new TreeSet<String>(values.keySet())) {
                        sb.append(' ').append(attr).append("=\"")
                                .append(escapeXml(String.valueOf(values.get(attr)))).append('"');
                    }
                }
                sb.append("/>");
            }
        }
        sb.append("</").append(rootName).append('>');
        return sb.toString();
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The strings of the array stored under key in the dictionary dictKey (e.g. the
     * "normal-pages" of "view-pager-pages"). Empty when either is absent.
     */
    public ArrayList<String> getArrayOfStringsFromDict(String dictKey, String key) {
        ArrayList<String> result = new ArrayList<String>();
        Object dict = lookup(dictKey);
        if (dict instanceof Map) {
            Object array = ((Map<?, ?>) dict).get(key);
            if (array instanceof Object[]) array = Arrays.asList((Object[]) array);
            if (array instanceof List) {
                for (Object o : (List<?>) array) result.add(String.valueOf(o));
            }
        }
        return result;
    }

    /** The default client policy, as shipped with the app, for the log. */
    public String dumpDefaultClientPolicy() {
        return "Default client policy: " + format(toJava(defaultClientPolicy(mContext)));
    }

    /** The effective values of the selected policy, user values included. */
    @Override
    public String toString() {
        TreeMap<String, Object> values = new TreeMap<String, Object>();
        String policyName = prefs().getString(PREF_POLICY_NAME, DEFAULT_POLICY_NAME);
        for (String name : new String[] { DEFAULT_POLICY_NAME, policyName }) {
            Object p = toJava(mRoot.objectForKey(name));
            if (p instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) p).entrySet())
                    values.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            String key = e.getKey();
            if (key.startsWith(PREF_USER_VALUE)) {
                key = key.substring(PREF_USER_VALUE.length());
                if (isUserSettable(key)) values.put(key, e.getValue());
            }
        }
        return "HotspotPolicy(" + policyName + (mOld ? ", old" : "") + ") " + format(values);
    }

    private static String format(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(e.getKey()).append('=').append(format(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (Object[]) o) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(format(e));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(o);
    }
}
