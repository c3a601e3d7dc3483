// Stand-in for the Adjust SDK: receives the install referrer broadcast and hands the referrer to
// Adjust.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            Adjust.referrerReceived(referrer);
        }
    }
}
