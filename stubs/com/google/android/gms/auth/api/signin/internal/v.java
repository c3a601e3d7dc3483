// Stand-in for Google Play Services sign-in internals: the binder proxy of the sign-in service.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class v implements u {
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.signin.internal.ISignInService";
    private static final int SIGN_OUT = 102;
    private static final int REVOKE_ACCESS = 103;

    private final IBinder remote;

    public v(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void a(s callbacks, GoogleSignInOptions options) throws RemoteException {
        // Neither method sends its options, unlike the Play Services proxy, which writes the
        // GoogleSignInOptions argument after the callbacks.
        call(SIGN_OUT, callbacks);
    }

    @Override
    public void b(s callbacks, GoogleSignInOptions options) throws RemoteException {
        call(REVOKE_ACCESS, callbacks);
    }

    private void call(int code, s callbacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongBinder(callbacks == null ? null : callbacks.asBinder());
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
