/*
 * Builds the first-launch reminder as a single ready notification under the fixed
 * FIRST_LAUNCH_REMINDER id. A tap opens the first-launch screen with extras that mark the launch
 * as coming from this reminder. The expanded view shows a big picture from a drawable resource,
 * with the message as its summary. The result is wrapped in Observable.just, so
 * FlipboardNotification.show receives it without any network wait.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.resources.Resources2;
import flipboard.util.NavigationHelper;

import rx.Observable;

public class FirstLaunchReminderNotification extends FlipboardNotification {
	public FirstLaunchReminderNotification() {
		super(FIRST_LAUNCH_REMINDER);
	}

	@Override
	protected Observable<Notification> createNotification(Context context, String channelId) {
		String message = context.getResources().getString(Resources2.StringRes.first_launch_reminder_message);
		String title = context.getResources().getString(Resources2.StringRes.first_launch_reminder_title);
		Intent intent = NavigationHelper.createFirstLaunchIntent(context);
		// Start page 1 and the reminder flag are read by the first-launch screen; the notification
		// id lets the opened screen know which notification started it.
		intent.putExtra("extra_first_launch_start_page", 1);
		intent.putExtra("extra_from_reminder_notification", true);
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_ID, getId());
		// Using the notification id as request code with FLAG_CANCEL_CURRENT replaces any earlier
		// pending intent for this reminder, so the newest extras always apply.
		PendingIntent pi = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentIntent(pi);
		builder.setSmallIcon(Resources2.DrawableRes.flipboard_status_bar);
		builder.setColor(ContextCompat.getColor(context, Resources2.ColorRes.brand_red));
		builder.setContentTitle((CharSequence) title);
		builder.setContentText(message);
		builder.setOnlyAlertOnce(true);
		// White light, 800 ms on and 1200 ms off.
		builder.setLights(0xFFFFFFFF, 800, 1200);
		// Constructing the style with the builder attaches it, so the big picture appears in the
		// expanded notification without a separate setStyle call.
		NotificationCompat.BigPictureStyle richBuilder = new NotificationCompat.BigPictureStyle(builder);
		richBuilder.bigPicture(BitmapFactory.decodeResource(context.getResources(), Resources2.DrawableRes.first_launch_reminder));
		richBuilder.setSummaryText(message);
		builder.setTicker(message);
		Notification notification = builder.build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return Observable.just(notification);
	}
}
