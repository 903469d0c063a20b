package com.ixvirio.hotspot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extra HTTP headers the hotspot engine sends with its next alive check or report. They are
 * shared static state: callers fill them (under Hotspot.syncObj) right before the engine call that
 * sends them, and clear them afterwards.
 */
public class HotspotHttp {

    private static final LinkedHashMap<String, String> sAliveCheckHeaders = new LinkedHashMap<String, String>();

    /** Adds a header, replacing an earlier value of the same name. */
    public static synchronized void addAliveCheckHeader(String name, String value) {
        sAliveCheckHeaders.put(name, value);
    }

    public static synchronized void clearAliveCheckHeaders() {
        sAliveCheckHeaders.clear();
    }

    /**
     * The headers as "Name: value" lines in the order they were added, for the engine (native
     * code) to send.
     */
    public static synchronized String[] getAliveCheckHeaders() {
        String[] lines = new String[sAliveCheckHeaders.size()];
        int i = 0;
        for (Map.Entry<String, String> e : sAliveCheckHeaders.entrySet())
            lines[i++] = e.getKey() + ": " + e.getValue();
        return lines;
    }
}
