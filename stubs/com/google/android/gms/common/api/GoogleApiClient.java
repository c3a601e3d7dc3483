// Stand-in for Google Play Services: the client for the APIs the app is built with. The
// stand-in serves them in process, so a built client is connected at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public abstract boolean isConnected();

    public abstract Context getContext();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** A client served in process never fails to connect, so the listener is never told. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API and its options are dropped here; the real builder adds them to the client.
         */
        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * Builds even with no API added, where the real builder throws.
         */
        public GoogleApiClient build() {
            final Context clientContext = context;
            return new GoogleApiClient() {
                @Override
                public boolean isConnected() {
                    return true;
                }

                @Override
                public Context getContext() {
                    return clientContext;
                }
            };
        }
    }
}
