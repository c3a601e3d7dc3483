// Stand-in for the Helpshift SDK: holds the application context the SDK works with.
package com.helpshift.s;

import android.content.Context;

public final class AppContextHolder {
    private static Context context;

    private AppContextHolder() {
    }

    public static synchronized Context getContext() {
        return context;
    }

    public static synchronized void setContext(Context appContext) {
        context = appContext;
    }
}
