package flipboard.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import flipboard.service.FlipboardManager;

import rx.Observable;

/**
 * A decorator notification that shows the wrapped notification right away
 * and schedules its removal at the given wall-clock time.
 */
public class DelayedNotification extends FlipboardNotification {
	private final long delayMillis;
	private final FlipboardNotification wrapped;

	/**
	 * Shares the wrapped id, so showing and the later cancel act on the same notification.
	 */
	public DelayedNotification(FlipboardNotification wrapped, long delayMillis) {
		super(wrapped.getId());
		this.wrapped = wrapped;
		this.delayMillis = delayMillis;
	}

	@Override
	protected Observable<Notification> createNotification(final Context context, String channelId) {
		return wrapped.createNotification(context, channelId);
	}

	@Override
	public void show(final Context context, String channelId) {
		super.show(context, channelId);
		Intent intent = new Intent(FlipboardManager.getInstance().getAppContext(), NotificationExpirationReceiver.class);
		intent.putExtra(EXTRA_NOTIFICATION_ID, getId());
		// The notification ID is the request code, so each delayed notification keeps its own
		// pending expiry.
		PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
		// delayMillis is an absolute wall-clock time for RTC, not a duration; RTC does not wake
		// the device.
		alarmManager.set(AlarmManager.RTC, delayMillis, pi);
	}
}
