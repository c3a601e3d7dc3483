// Stand-in for the Adjust SDK: keeps what it is given (the config, the tracked events, the
// install referrers and whether a session is in the foreground) in memory, readable through the
// get methods. There is no attribution server.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<AdjustEvent> events = new ArrayList<>();
    private static final List<String> referrers = new ArrayList<>();

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config == null) {
            config = adjustConfig;
        }
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null && event != null) {
            events.add(event);
        }
    }

    static synchronized void referrerReceived(String referrer) {
        referrers.add(referrer);
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    public static synchronized boolean isResumed() {
        return resumed;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized List<String> getReferrers() {
        return new ArrayList<>(referrers);
    }
}
