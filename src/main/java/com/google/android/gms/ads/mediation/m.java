/*
 * Requires implementers to supply a getVideoController method that returns an axh.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.ads.axh;

public abstract interface m
{
  public abstract axh getVideoController();
}
