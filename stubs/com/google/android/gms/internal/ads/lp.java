// Stand-in for Google Mobile Ads internals: the ads logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class lp {
    private lp() {
    }

    /** Logs an error with its cause. */
    public static void c(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
