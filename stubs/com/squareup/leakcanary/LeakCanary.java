// Stand-in for LeakCanary: there is no heap analysis, so install() has nothing to watch with and
// no process of the app is the analyzer's.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {
    private LeakCanary() {
    }

    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static void install(Application application) {
    }
}
