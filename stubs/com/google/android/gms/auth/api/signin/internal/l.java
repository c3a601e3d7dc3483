// Stand-in for Google Play Services sign-in internals: the callbacks of a sign-out; the
// service answers with code 102 and a Status, which completes the call.
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.b.y;
import com.google.android.gms.internal.b.z;

final class l extends y implements s {
    private static final int SIGNED_OUT = 102;

    private final o call;

    l(o call) {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
        this.call = call;
    }

    @Override
    protected boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != SIGNED_OUT) {
            return false;
        }
        a(z.a(data, Status.CREATOR));
        reply.writeNoException();
        return true;
    }

    @Override
    public void a(GoogleSignInAccount account, Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a(Status status) {
        call.setResult(status);
    }

    @Override
    public void b(Status status) {
        throw new UnsupportedOperationException();
    }
}
