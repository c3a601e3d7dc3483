// Stand-in for Google Play Services sign-in internals: the callbacks of the sign-in service
// (ISignInCallbacks): a(account, status) after a sign-in, a(status) after a sign-out,
// b(status) after a revoke.
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public interface s extends IInterface {
    void a(GoogleSignInAccount account, Status status) throws RemoteException;

    void a(Status status) throws RemoteException;

    void b(Status status) throws RemoteException;
}
