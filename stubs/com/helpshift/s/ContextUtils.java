// Stand-in for the Helpshift SDK: wraps a context in the SDK's own language setting. The
// stand-in sets no language of its own, so the context is used as it is.
package com.helpshift.s;

import android.content.Context;

public final class ContextUtils {
    private static Context wrapped;

    private ContextUtils() {
    }

    public static synchronized Context wrapContext(Context context) {
        wrapped = context;
        return context;
    }

    /** Forgets the wrapped context. */
    public static synchronized void reset() {
        wrapped = null;
    }
}
