/*
 * Dispatches incoming ISignInCallbacks transactions. Codes 101, 102 and 103 read their
 * parcelables, call the matching abstract callback, write an empty-exception reply and return
 * true; any other code returns false as unhandled.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.b.z;

public abstract class t extends com.google.android.gms.internal.b.y
  implements s
{
  public t()
  {
    super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
  }

  protected final boolean a(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code)
    {
    case 101:
      // The account is read before the status, so the sender must write them in that order.
      a(z.a(data, GoogleSignInAccount.CREATOR), z.a(data, Status.CREATOR));
      break;
    case 102:
      a(z.a(data, Status.CREATOR));
      break;
    case 103:
      b(z.a(data, Status.CREATOR));
      break;
    default:
      return false;
    }
    reply.writeNoException();
    return true;
  }
}
