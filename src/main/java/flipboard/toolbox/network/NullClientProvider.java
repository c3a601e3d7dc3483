/*
 * ClientProvider whose initialize and release do nothing.
 */
package flipboard.toolbox.network;

import android.content.Context;

import okhttp3.Interceptor;

public class NullClientProvider implements ClientProvider {
    @Override
    public void initialize(Context app) {}

    @Override
    public void release(Context app) {}

    @Override
    public Interceptor createClient() {
        // Returns null instead of an interceptor, so callers must check for null before using the
        // result.
        return null;
    }
}
