package flipboard.resources;

import android.content.Context;

import okhttp3.Interceptor;

/**
 * What this build is: a store (release) build without debug tooling.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    /** The debugging tools (network inspector) of debug builds; a store build has none. */
    public static final DebugTools STETHO = new DebugTools();

    public static class DebugTools {
        /** Starts the tools; a store build has nothing to start. */
        public void initialize(Context context) {
        }

        /** The network interceptor of the tools for the app's HTTP client; none in a store build. */
        public Interceptor createClient() {
            return null;
        }

        /** Stops the tools again. */
        public void release(Context context) {
        }
    }
}
