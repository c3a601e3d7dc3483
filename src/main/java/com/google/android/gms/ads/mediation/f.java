/*
 * Holds the state of an ad object: two flags with setters, two views, a video controller and an
 * extras Bundle, plus empty view-handling methods that subclasses may override.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.ads.ep;

import java.util.Map;

@ep
public class f
{
  protected boolean a;
  protected boolean b;
  private boolean g;
  protected View d;
  private View e;
  private com.google.android.gms.ads.VideoController f;
  /**
   * Created with the object, so c() returns a usable Bundle from the start. Because the field is
   * protected, subclasses can fill or replace it.
   */
  protected Bundle c = new Bundle();

  public View d()
  {
    return this.d;
  }

  public final Bundle c()
  {
    return this.c;
  }

  public final View f()
  {
    return this.e;
  }

  public final boolean a()
  {
    return this.a;
  }

  public final boolean b()
  {
    return this.b;
  }

  public final com.google.android.gms.ads.VideoController g()
  {
    return this.f;
  }

  public boolean h()
  {
    return this.g;
  }

  public void b(View view)
  {
  }

  public final void a(boolean value)
  {
    this.a = value;
  }

  public final void b(boolean value)
  {
    this.b = value;
  }

  public final void a(com.google.android.gms.ads.VideoController value)
  {
    this.f = value;
  }

  @Deprecated
  public void a(View view)
  {
  }

  /**
   * Empty here, like b(View), a(View) and c(View); a subclass supplies any behaviour.
   */
  public void a(View view, Map<String, View> views, Map<String, View> otherViews)
  {
  }

  public void c(View view)
  {
  }

  public void e() {}
}
