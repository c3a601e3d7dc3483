/*
 * Exposes ad measurement session calls to callers that pass objects wrapped in IObjectWrapper
 * handles. createHtmlAdSession builds a session from a service URL, a wrapped WebView and two type
 * strings, and returns it wrapped. registerAdView, addFriendlyObstruction, startAdSession and
 * finishAdSession take that handle back, unwrap it and act only when it holds a wf. Every method
 * catches any Throwable, logs it and reports it with a method tag, so callers see failures only as
 * null, false or a silent no-op.
 */
package com.google.android.gms.ads.internal.omid;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.internal.aw;
import com.google.android.gms.common.util.DynamiteApi;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.ep;
import com.google.android.gms.internal.ads.lp;
import com.google.android.gms.internal.ads.ov;
import com.google.android.gms.internal.ads.wa;
import com.google.android.gms.internal.ads.wc;
import com.google.android.gms.internal.ads.wf;
import com.google.android.gms.internal.ads.wg;
import com.google.android.gms.internal.ads.wh;
import com.google.android.gms.internal.ads.wj;
import com.google.android.gms.internal.ads.zzaxg;

@Keep
@DynamiteApi
@ep
public class ClientOmid extends wa {
  @Override
  public IObjectWrapper createHtmlAdSession(String omidJsServiceUrl,
      IObjectWrapper videoWebView,
      String customReferenceData,
      String adSessionType,
      String accessMode) throws RemoteException {
    try {
      wj partner = wj.a("Google", omidJsServiceUrl);
      // Both strings go through zzcf, which accepts only "native" and "javascript". For example,
      // adSessionType "native" with accessMode "none" gives NATIVE and a null impressionType, and
      // that null is still passed on.
      zzaxg creativeType = zzcf(adSessionType);
      zzaxg impressionType = zzcf(accessMode);
      // Only an unrecognised adSessionType stops the build, and it returns before any session
      // object is made.
      if (creativeType == null) {
        return null;
      }
      // If the wrapper does not hold a WebView, the cast throws and the catch below turns that
      // into a null result.
      wh context = wh.a(
          partner, (WebView) ObjectWrapper.unwrap(videoWebView), customReferenceData);
      wg configuration = wg.a(
          creativeType, impressionType, true);
      return ObjectWrapper.wrap(wf.a(configuration, context));
    } catch (Throwable e) {
      lp.c("OMID failed to create HTML session.", e);
      aw.i().a(e, "DynamiteOmid.createHtmlAdSession");
      return null;
    }
  }

  @Override
  public void finishAdSession(IObjectWrapper adSession) {
    try {
      Object instance = ObjectWrapper.unwrap(adSession);
      // A null or foreign handle fails this check, and the call does nothing.
      if (instance instanceof wf) {
        wf session = (wf) instance;
        session.b();
      }
    } catch (Throwable e) {
      lp.c("OMID failed to finish session.", e);
      aw.i().a(e, "DynamiteOmid.finishAdSession");
    }
  }

  @Override
  public String getVersion() throws RemoteException {
    // Starts as null, so a failed lookup returns null instead of throwing.
    String version = null;
    try {
      version = wc.a();
    } catch (Throwable e) {
      lp.c("OMID failed to get version.", e);
      aw.i().a(e, "DynamiteOmid.getVersion");
    }
    return version;
  }

  @Override
  public boolean initializeOmid(IObjectWrapper applicationContext) throws  RemoteException {
    try {
      String version = wc.a();
      // The version must be non-null and pass wc.a(version), and the checks stop at the first
      // failure. The context is unwrapped and used only when wc.b() is false.
      return version != null && wc.a(version)
          && (wc.b() || wc.a(version, (Context) ObjectWrapper.unwrap(applicationContext)));
    } catch (Throwable e) {
      lp.c("OMID failed to activate.", e);
      aw.i().a(e, "DynamiteOmid.activateOmid");
    }
    return false;
  }

  @Override
  public void addFriendlyObstruction(IObjectWrapper adSession, IObjectWrapper obstructionView) {
    try {
      Object sessionInstance = ObjectWrapper.unwrap(adSession);
      Object viewInstance = ObjectWrapper.unwrap(obstructionView);
      // Both handles must have the expected types; otherwise nothing is registered and nothing is
      // logged.
      if (sessionInstance instanceof wf && viewInstance instanceof View) {
        wf session = (wf) sessionInstance;
        // Registers this view as a friendly obstruction.
        session.b((View) viewInstance);
      }
    } catch (Throwable e) {
      ov.c("", e);
      aw.i().a(e, "DynamiteOmid.addFriendlyObstruction");
    }
  }

  @Override
  public void registerAdView(IObjectWrapper adSession, IObjectWrapper adView) {
    try {
      Object sessionInstance = ObjectWrapper.unwrap(adSession);
      Object viewInstance = ObjectWrapper.unwrap(adView);
      if (sessionInstance instanceof wf && viewInstance instanceof View) {
        wf session = (wf) sessionInstance;
        // Registers the ad view for measurement.
        session.a((View) viewInstance);
      }
    } catch (Throwable e) {
      lp.c("OMID failed to register view.", e);
      aw.i().a(e, "DynamiteOmid.registerAdView");
    }
  }

  @Override
  public void startAdSession(IObjectWrapper adSession) {
    try {
      Object instance = ObjectWrapper.unwrap(adSession);
      if (instance instanceof wf) {
        wf session = (wf) instance;
        session.a();
      }
    } catch (Throwable e) {
      lp.c("OMID failed to start session.", e);
      aw.i().a(e, "DynamiteOmid.startAdSession");
    }
  }

  /**
   * Matching is exact and case-sensitive, so "Native" or null gives null.
   */
  private static zzaxg zzcf(String creativeType) {
    if ("native".equals(creativeType)) {
      return zzaxg.NATIVE;
    } else if ("javascript".equals(creativeType)) {
      return zzaxg.JAVASCRIPT;
    }
    return null;
  }
}
