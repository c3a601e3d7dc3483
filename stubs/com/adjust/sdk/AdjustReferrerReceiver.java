// Stand-in for the Adjust SDK: receives the install referrer broadcast; with no attribution
// server there is nowhere to send the referrer.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
