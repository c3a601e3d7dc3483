// Stand-in for Crashlytics: keeps what it is given (log lines, keys, the user id and the
// reported exceptions) in memory, readable through the get methods.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final int MAX_LOG_LINES = 1000;

    private static final List<String> logLines = new ArrayList<>();
    private static final Map<String, String> keys = new HashMap<>();
    private static final List<Throwable> exceptions = new ArrayList<>();
    private static String userIdentifier;

    public Crashlytics() {
    }

    public static synchronized void log(String message) {
        if (logLines.size() >= MAX_LOG_LINES) {
            logLines.remove(0);
        }
        logLines.add(message);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void logException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    public static synchronized List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    public static synchronized Map<String, String> getKeys() {
        return new HashMap<>(keys);
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
