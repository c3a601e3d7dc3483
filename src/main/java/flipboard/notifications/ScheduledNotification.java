/*
 * Builds a notification whose expanded view can show a wide picture that is fetched from imageUrl.
 * The image is requested at 768x380 without cropping, limited to 30 seconds, and turned into null
 * on any failure. The bitmap, or null, is then mapped into a notification that opens the link
 * through FlipboardUrlHandler and auto-cancels when tapped.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.ImageLoader;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class ScheduledNotification extends FlipboardNotification {
	String title;
	final String message;
	private final String linkUrl;
	private final String imageUrl;
	final long timeSeconds;
	private final Bundle extras;

	public ScheduledNotification(int id, String title, String message, String linkUrl, String imageUrl, long timeSeconds, Bundle extras) {
		super(id);
		this.title = title;
		this.message = message;
		this.linkUrl = linkUrl;
		this.imageUrl = imageUrl;
		this.timeSeconds = timeSeconds;
		this.extras = extras;
	}

	@Override
	protected Observable<Notification> createNotification(final Context context, final String channelId) {
		final Intent intent = new Intent(context, FlipboardUrlHandler.class);
		// Usage extras and the id let the handler identify which notification opened it.
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_USAGE, extras);
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_ID, getId());
		if (linkUrl != null) {
			intent.setData(Uri.parse(linkUrl));
		}
		// The id doubles as request code, and FLAG_CANCEL_CURRENT makes a repost with the same id
		// replace the earlier intent's extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		// The loader is always called here, with no null check on imageUrl; fallbackBitmap maps a
		// timeout or load error to null.
		return ImageLoader.with(context).load(imageUrl).fetchBitmap(768, 380).timeout(30, TimeUnit.SECONDS).onErrorReturn(fallbackBitmap).map(new Func1() {
			@Override
			public Object call(Object o) {
				return buildNotification((Bitmap) o);
			}
			public Notification buildNotification(Bitmap data) {
				builder.setContentIntent(contentIntent);
				builder.setSmallIcon(Resources2.DrawableRes.flipboard_status_bar);
				builder.setColor(ContextCompat.getColor(context, Resources2.ColorRes.brand_red));
				// A positive timeSeconds is read as epoch seconds and scaled to milliseconds;
				// otherwise the current time is used.
				long when = timeSeconds > 0 ? timeSeconds * 1000 :System.currentTimeMillis();
				builder.setWhen(when);
				builder.setContentTitle((CharSequence) title);
				builder.setContentText(message);
				// Without a bitmap, no big-picture style is attached and the notification shows
				// only the title and message.
				if (data != null) {
					NotificationCompat.BigPictureStyle richBuilder = new NotificationCompat.BigPictureStyle(builder);
					richBuilder.bigPicture(data);
					// Summary text replaces the content text when expanded, so the message stays
					// visible under the picture.
					richBuilder.setSummaryText(message);
				}
				builder.setTicker(message);

				Notification notification = builder.build();
				// Auto-cancel dismisses the notification when the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				return notification;
			}
		});
	}
}
