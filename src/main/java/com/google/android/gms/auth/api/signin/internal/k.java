/*
 * Issues one sign-in service call: a(Client) calls a on the i client's u service, passing an l
 * callback that wraps this call plus the merged options. a(Status) uses the Status itself as a
 * failure's result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class k extends o
{
  k(com.google.android.gms.common.api.GoogleApiClient apiClient)
  {
    super(apiClient);
  }

  protected final com.google.android.gms.common.api.Result a(Status status)
  {
    return status;
  }

  protected final void a(com.google.android.gms.common.api.Api.Client client)
    throws RemoteException
  {
    i signInClient = (i)client;
    ((u)signInClient.getService()).a(new l(this), signInClient.e());
  }
}
