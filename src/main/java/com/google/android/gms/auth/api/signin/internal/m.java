package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Sign-in request whose failure result is the Status itself.
 */
final class m extends o
{
  m(com.google.android.gms.common.api.d apiClient)
  {
    super(apiClient);
  }

  protected final com.google.android.gms.common.api.i a(Status status)
  {
    return status;
  }

  protected final void a(com.google.android.gms.common.api.Api.b client)
    throws RemoteException
  {
    // Same as k but calls the service's b method with a callback of type n.
    i signInClient = (i)client;
    ((u)signInClient.A()).b(new n(this), signInClient.e());
  }
}
