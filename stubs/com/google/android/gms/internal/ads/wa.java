// Stand-in for Google Mobile Ads internals: the OMID service the ads module calls (IOmid),
// with the ad sessions and views passed as IObjectWrapper.
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class wa extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract IObjectWrapper createHtmlAdSession(String omidJsServiceUrl, IObjectWrapper videoWebView,
            String customReferenceData, String adSessionType, String accessMode) throws RemoteException;

    public abstract void finishAdSession(IObjectWrapper adSession) throws RemoteException;

    public abstract String getVersion() throws RemoteException;

    public abstract boolean initializeOmid(IObjectWrapper applicationContext) throws RemoteException;

    public abstract void addFriendlyObstruction(IObjectWrapper adSession, IObjectWrapper obstructionView) throws RemoteException;

    public abstract void registerAdView(IObjectWrapper adSession, IObjectWrapper adView) throws RemoteException;

    public abstract void startAdSession(IObjectWrapper adSession) throws RemoteException;
}
