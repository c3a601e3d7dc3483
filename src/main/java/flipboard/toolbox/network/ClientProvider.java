/*
 * Context-based setup and teardown hooks, plus a method returning an OkHttp Interceptor.
 */
package flipboard.toolbox.network;

import android.content.Context;

import okhttp3.Interceptor;

public interface ClientProvider {
    void initialize(Context app);
    void release(Context ctx);
    Interceptor createClient();
}
