package flipboard.resources;

import flipboard.toolbox.network.ClientProvider;
import flipboard.toolbox.network.NullClientProvider;

/**
 * What this build is: a store (release) build without debug tooling.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    /** The debugging tools (network inspector) of debug builds; a store build has none. */
    public static final ClientProvider STETHO = new NullClientProvider();
}
