// Stand-in for the Helpshift SDK: the SDK's logger, writing to the Android log.
package com.helpshift.s;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }
}
