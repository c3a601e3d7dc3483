// Stand-in for Crashlytics: there is no crash server, so the log lines, keys, user id and
// exceptions it is given go nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static void log(String message) {
    }

    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void logException(Throwable throwable) {
    }
}
