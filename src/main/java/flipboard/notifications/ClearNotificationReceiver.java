/*
 * Receives a broadcast carrying a notification id and, on the main thread, initializes the app
 * core and hands that id to NotificationHelper.cancel.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import flipboard.app.CoreInitializer;

public class ClearNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (final Context context, final Intent intent) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run () {
				// Initialization runs inside the posted runnable, before the cancel call, so both
				// happen on the main looper after onReceive has already returned.
				CoreInitializer.initialize(context);
				// A missing extra yields -1, which is passed on unchanged.
				int clearId = intent.getIntExtra("extra_clear_id", -1);
				NotificationHelper.cancel(context, clearId);
			}
		});
	}
}
