// Stand-in for Google Play Services internals: the base of a binder stub that checks the
// interface token, then hands the call to a(code, data, reply, flags).
package com.google.android.gms.internal.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class y extends Binder implements IInterface {
    private final String descriptor;

    protected y(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Handles one call; false leaves it to the default binder handling. */
    protected boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(descriptor);
        }
        return a(code, data, reply, flags);
    }
}
