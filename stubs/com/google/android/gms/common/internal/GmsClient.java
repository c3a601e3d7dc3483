// Stand-in for Google Play Services: the base of a client bound to a Play Services service.
// connect() binds to the service that getStartServiceAction() names and wraps its binder with
// createServiceInterface().
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class GmsClient<T extends IInterface> implements Api.Client {
    private final Context context;
    private final Looper looper;
    private final int serviceId;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    private T service;
    private ServiceConnection connection;

    /**
     * The clientSettings argument is ignored here, while the Play Services class keeps its account
     * and scopes for the client to use.
     */
    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    protected abstract T createServiceInterface(IBinder binder);

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    public boolean providesSignIn() {
        return false;
    }

    public Intent getSignInIntent() {
        throw new UnsupportedOperationException("Not a sign in API");
    }

    public int getMinApkVersion() {
        return 0;
    }

    public final Context getContext() {
        return context;
    }

    public final Looper getLooper() {
        return looper;
    }

    public final int getServiceId() {
        return serviceId;
    }

    @Override
    public void connect() {
        if (connection != null) {
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (GmsClient.this) {
                    service = createServiceInterface(binder);
                }
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnected(null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (GmsClient.this) {
                    service = null;
                }
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnectionSuspended(1);
                }
            }
        };
        // The bind intent names the app's own package, unlike Play Services, which binds to the
        // service inside the Play Services app.
        Intent intent = new Intent(getStartServiceAction()).setPackage(context.getPackageName());
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            if (connectionFailedListener != null) {
                connectionFailedListener.onConnectionFailed(new com.google.android.gms.common.ConnectionResult(1));
            }
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        synchronized (this) {
            service = null;
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return service != null;
    }

    public final synchronized T getService() {
        if (service == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        return service;
    }
}
