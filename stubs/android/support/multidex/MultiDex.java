// Stands in for the support library's MultiDex: on a modern runtime every dex is already loaded,
// so install has nothing to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * No-op on every runtime.
     */
    public static void install(Context context) {
    }
}
