// Stand-in for Facebook Audience Network: a native ad. The stand-in serves no ad; an instance
// only keeps the view registered for its clicks and impressions.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd {
    private final Context context;
    private final String placementId;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    public View getRegisteredView() {
        return registeredView;
    }
}
