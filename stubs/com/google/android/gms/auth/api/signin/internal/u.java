// Stand-in for Google Play Services sign-in internals: the sign-in service (ISignInService):
// a() signs out, b() revokes access; each answers through the callbacks.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public interface u extends IInterface {
    void a(s callbacks, GoogleSignInOptions options) throws RemoteException;

    void b(s callbacks, GoogleSignInOptions options) throws RemoteException;
}
