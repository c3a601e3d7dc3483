// Stand-in for Google Analytics (Play Services): receives the install referrer broadcast and
// keeps each referrer it is given, in memory, readable through getReferrers().
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final List<String> referrers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            synchronized (referrers) {
                referrers.add(referrer);
            }
        }
    }

    public static List<String> getReferrers() {
        synchronized (referrers) {
            return new ArrayList<>(referrers);
        }
    }
}
