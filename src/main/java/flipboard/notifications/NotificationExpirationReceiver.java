/*
 * Receives the expiry broadcast that DelayedNotification schedules and removes the notification
 * whose id it carries.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.app.CoreInitializer;

public class NotificationExpirationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CoreInitializer.initialize(context);
		// This literal must match FlipboardNotification.EXTRA_NOTIFICATION_ID. A missing extra
		// gives -1, and only non-negative ids are cancelled.
		int notificationId = intent.getIntExtra("extra_notification_id", -1);
		if (notificationId >= 0) {
			FlipboardNotification.cancel2(context, notificationId);
		}
	}
}
