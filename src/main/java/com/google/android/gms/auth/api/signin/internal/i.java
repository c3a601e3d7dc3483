/*
 * Connects to the sign-in service through GmsClient and keeps the sign-in options it will use. The
 * constructor falls back to default options and merges in every scope requested through the client
 * settings. createServiceInterface turns the service binder into a u, while getSignInIntent and
 * e() hand the merged options to callers.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Iterator;

public final class i extends com.google.android.gms.common.internal.GmsClient
{
  private final GoogleSignInOptions e;

  public i(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings, GoogleSignInOptions options, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks callbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener listener)
  {
    super(context, looper, 91, settings, callbacks, listener);
    // Null options become defaults, so the stored options are never null afterwards.
    if (options == null)
      options = new GoogleSignInOptions.Builder().build();
    // Adds every scope requested through the settings to the options.
    if (!settings.getAllRequestedScopes().isEmpty())
    {
      // Seeding the builder with the current options keeps their settings, and the scopes are
      // added on top before rebuilding.
      GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(options);
      Iterator iterator = settings.getAllRequestedScopes().iterator();
      while (iterator.hasNext())
        builder.requestScopes((Scope)iterator.next());
      options = builder.build();
    }
    this.e = options;
  }

  protected final IInterface createServiceInterface(IBinder binder)
  {
    if (binder == null)
      return null;
    // A service in the same process yields its local u directly; any other binder is wrapped in a
    // v.
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
    if ((localInterface instanceof u))
      return (u)localInterface;
    return new v(binder);
  }

  protected final String getServiceDescriptor()
  {
    return "com.google.android.gms.auth.api.signin.internal.ISignInService";
  }

  public final boolean providesSignIn()
  {
    return true;
  }

  /**
   * Built from the merged options, so the intent includes the scopes from the settings.
   */
  public final Intent getSignInIntent()
  {
    return j.a(getContext(), this.e);
  }

  public final GoogleSignInOptions e()
  {
    return this.e;
  }

  public final int getMinApkVersion()
  {
    return 12451000;
  }

  protected final String getStartServiceAction()
  {
    return "com.google.android.gms.auth.api.signin.service.START";
  }
}
