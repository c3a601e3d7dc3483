// Stand-in for the Adjust SDK: there is no attribution server, so the sessions, events and install
// referrers it is told of go nowhere.
package com.adjust.sdk;

public class Adjust {

    public static void onCreate(AdjustConfig adjustConfig) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
    }
}
