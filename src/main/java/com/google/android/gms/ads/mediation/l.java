/*
 * Holds strings, images, a Double, an arbitrary object, a video controller and an extras Bundle
 * for an ad, each set and read through its own accessor, with empty view-handling methods left for
 * subclasses.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.internal.ads.ep;

import java.util.List;
import java.util.Map;

@ep
public class l
{
  private View l;
  private View m;
  private boolean p;
  private boolean q;
  /**
   * a(List) stores the caller's list reference, so later changes to that list show through b().
   */
  private List<NativeAd.Image> b;
  private String f;
  private String c;
  private String e;
  private String a;
  private String h;
  /**
   * There is no setter for this field, so callers add extras by writing into the Bundle that o()
   * returns.
   */
  private Bundle o = new Bundle();
  /**
   * Boxed, so it stays null until a(Double) sets it.
   */
  private Double g;
  private NativeAd.Image d;
  private Object n;
  private String i;
  private com.google.android.gms.ads.VideoController j;
  private boolean k;

  public View l()
  {
    return this.l;
  }

  public final String f()
  {
    return this.f;
  }

  public final String c()
  {
    return this.c;
  }

  public final String e()
  {
    return this.e;
  }

  public final String a()
  {
    return this.a;
  }

  public final NativeAd.Image d()
  {
    return this.d;
  }

  public final List<NativeAd.Image> b()
  {
    return this.b;
  }

  public final Bundle o()
  {
    return this.o;
  }

  public final View m()
  {
    return this.m;
  }

  public final Object n()
  {
    return this.n;
  }

  public final boolean p()
  {
    return this.p;
  }

  public final boolean q()
  {
    return this.q;
  }

  public final String i()
  {
    return this.i;
  }

  public final Double g()
  {
    return this.g;
  }

  public final String h()
  {
    return this.h;
  }

  public final com.google.android.gms.ads.VideoController j()
  {
    return this.j;
  }

  public void b(View view) {}

  public boolean k()
  {
    return this.k;
  }

  /**
   * Setter and getter letters differ: d(String) fills f(), b(String) fills c(), c(String) fills
   * e(), f(String) fills i() and e(String) fills h(). Only a(String) and a() share a letter.
   */
  public final void d(String value)
  {
    this.f = value;
  }

  public final void b(String value)
  {
    this.c = value;
  }

  public final void c(String value)
  {
    this.e = value;
  }

  public final void a(String value)
  {
    this.a = value;
  }

  public final void a(NativeAd.Image image)
  {
    this.d = image;
  }

  public final void a(List<NativeAd.Image> images)
  {
    this.b = images;
  }

  public final void a(Object value)
  {
    this.n = value;
  }

  /**
   * a(boolean) is read back by p(), and b(boolean) by q().
   */
  public final void a(boolean value)
  {
    this.p = value;
  }

  public final void b(boolean value)
  {
    this.q = value;
  }

  public final void f(String value)
  {
    this.i = value;
  }

  public final void a(Double value)
  {
    this.g = value;
  }

  public final void e(String value)
  {
    this.h = value;
  }

  public final void a(com.google.android.gms.ads.VideoController value)
  {
    this.j = value;
  }

  public void a(View view) {}

  /**
   * Empty like a(View), b(View) and r(); subclasses override them.
   */
  public void a(View view, Map<String, View> views, Map<String, View> otherViews) {}

  public void r() {}
}
