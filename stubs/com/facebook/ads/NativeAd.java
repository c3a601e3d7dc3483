// Stand-in for Facebook Audience Network: a native ad. The stand-in serves no ad, so there are no
// clicks or impressions to watch a registered view for.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd {

    public NativeAd(Context context, String placementId) {
    }

    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }
}
