/*
 * Builds a notification with a title, a message and an optional thumbnail that opens a link
 * through FlipboardUrlHandler. When an image URL is given, a cropped 300x300 bitmap is fetched
 * with a 30 second limit, and any failure turns into a null image. The bitmap, or null, is then
 * mapped into a notification with big-text style and auto-cancel.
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

public class ImageNotification extends FlipboardNotification {
	String title;
	final String message;
	private final String linkUrl;
	private final String imageUrl;
	final long timeSeconds;
	private final Bundle extras;

	public ImageNotification(int id, String title, String message, String linkUrl, String imageUrl, long timeSeconds, Bundle extras) {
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
		// The extras bundle goes in under the usage key and the id under its own key, so the
		// handler can tell which notification was tapped.
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_USAGE, extras);
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_ID, getId());
		// Without a link the intent carries no data URI and just starts the handler.
		if (linkUrl != null) {
			intent.setData(Uri.parse(linkUrl));
		}
		final PendingIntent contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		// With no image URL, a single null is emitted so the same build step runs; a timeout or
		// load error also becomes null via fallbackBitmap.
		return (imageUrl != null ? ImageLoader.with(context).load(imageUrl).cropped().fetchBitmap(300, 300).timeout(30, TimeUnit.SECONDS).onErrorReturn(fallbackBitmap) : Observable.just((Object) null)).map(new Func1() {
			@Override
			public Object call(Object o) {
				return buildNotification((Bitmap) o);
			}
			public Notification buildNotification(Bitmap data) {
				builder.setContentIntent(contentIntent);
				builder.setSmallIcon(Resources2.DrawableRes.flipboard_status_bar);
				builder.setColor(ContextCompat.getColor(context, Resources2.ColorRes.brand_red));
				// A null bitmap leaves the notification without a large icon.
				builder.setLargeIcon(data);
				// A positive timeSeconds is taken as epoch seconds, for example 1500000000 gives
				// 1500000000000 ms; zero or a negative value uses the current time.
				long when = timeSeconds > 0 ? timeSeconds * 1000 :System.currentTimeMillis();
				builder.setWhen(when);
				builder.setContentTitle((CharSequence) title);
				builder.setContentText(message);

				// Attaching big-text style lets the full message show when the notification is
				// expanded, instead of one truncated line.
				NotificationCompat.BigTextStyle richBuilder = new NotificationCompat.BigTextStyle(builder);
				richBuilder.bigText(message);

				builder.setTicker(message);

				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				return notification;
			}
		});
	}
}
