// Stand-in for Fabric: the base of a kit (such as Crashlytics) that Fabric starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    private Context context;

    protected void onStart(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
