// Stand-in for Fabric: its kits (Crashlytics) have no server here, so there is nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Context and kits are ignored here, whereas Fabric starts each kit.
        return INSTANCE;
    }
}
