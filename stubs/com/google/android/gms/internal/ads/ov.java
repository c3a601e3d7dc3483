// Stand-in for Google Mobile Ads internals: a second ads logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class ov {
    private ov() {
    }

    /** Logs an error with its cause. */
    public static void c(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
