// Stand-in for Google Play Services: an API that a GoogleApiClient can be built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }

        interface Optional extends HasOptions {
        }
    }

    /** The client side of a connection to a Play Services service. */
    public interface Client {
        void connect();

        void disconnect();

        boolean isConnected();
    }
}
