// Stand-in for Google Play Services: the client for the APIs the app is built with. The
// stand-in serves them in process, so a built client is connected at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GoogleApiClient {

    public abstract boolean isConnected();

    public abstract Context getContext();

    public abstract boolean hasApi(Api<?> api);

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Api.ApiOptions> apis = new LinkedHashMap<>();
        private FragmentActivity autoManageActivity;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.autoManageActivity = activity;
            this.failedListener = listener;
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            final Context clientContext = context;
            final Map<Api<?>, Api.ApiOptions> clientApis = new LinkedHashMap<>(apis);
            return new GoogleApiClient() {
                @Override
                public boolean isConnected() {
                    return true;
                }

                @Override
                public Context getContext() {
                    return clientContext;
                }

                @Override
                public boolean hasApi(Api<?> api) {
                    return clientApis.containsKey(api);
                }
            };
        }
    }
}
