/*
 * Builds an inbox-style notification that lists each row as its own line, with the app title as
 * content text and the last row as ticker. An optional image URL is fetched at the platform
 * large-icon size and, on API 20 and later, clipped into a rounded shape. Failed or timed-out
 * loads become a null icon, so the notification is still built. Tapping opens the link through
 * FlipboardUrlHandler with the usage extras and the notification id.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.resources.Resources2;
import flipboard.service.CrashReportListener;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.ImageLoader;

import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.ExceptionHandler;

import rx.Observable;
import rx.functions.Func1;

public class InboxNotification extends FlipboardNotification {
	final String title;
	final String[] rows;
	private final String linkUrl;
	private final String imageUrl;
	private final Bundle extras;

	/**
	 * This constructor sets no image and does not check rows; the empty-rows case is caught later
	 * in createNotification.
	 */
	public InboxNotification(int id, String linkUrl, String title, String[] rows, Bundle extras) {
		super(id);
		this.linkUrl = linkUrl;
		this.imageUrl = null;
		this.title = title;
		this.rows = rows;
		this.extras = extras;
	}

	public InboxNotification(int id, String linkUrl, String imageUrl, String title, String[] rows, Bundle extras) {
		super(id);
		// Fails at construction when rows is empty, because the ticker reads the last row.
		if (rows.length < 1) {
			throw new IllegalArgumentException("rows must contain at least one row");
		}
		this.linkUrl = linkUrl;
		this.imageUrl = imageUrl;
		this.title = title;
		this.rows = rows;
		this.extras = extras;
	}


	@Override
	protected Observable<Notification> createNotification(final Context context, final String channelId) {
		// Repeats the row check for objects built by the unchecked constructor, saving the error
		// through the HockeyApp handler and returning null in place of an Observable.
		if (rows.length < 1) {
			RuntimeException exception = new IllegalArgumentException("rows must contain at least one row");
			// Filling the stack trace here records this call site in the saved report.
			exception.fillInStackTrace();
			ExceptionHandler.saveException(exception, Thread.currentThread(), new CrashReportListener());
			return null;
		}

		final Intent intent = new Intent(context, FlipboardUrlHandler.class);
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_USAGE, extras);
		intent.putExtra(FlipboardNotification.EXTRA_NOTIFICATION_ID, getId());
		if (linkUrl != null) {
			intent.setData(Uri.parse(linkUrl));
		}
		final PendingIntent contentIntent = PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		// Wrapping the URL in Observable.just lets flatMap choose between a real image fetch and a
		// single null bitmap, with one build step after it.
		return Observable.just(imageUrl).flatMap(new Func1<String, Observable<Bitmap>>() {
			@Override
			public Observable<Bitmap> call(String imageUrl) {
				if (imageUrl != null) {
					// The fetch uses the platform's large-icon size, so the bitmap already fits
					// the icon slot.
					int w = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
					int h = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
					return ImageLoader.with(context)
							.asIcon()
							.load(imageUrl).cropped()
							.fetchBitmap(w, h)
							.timeout(30, TimeUnit.SECONDS)
							.onErrorReturn(new Func1<Throwable, Bitmap>() {
								@Override
								public Bitmap call(Throwable throwable) {
									// Timeouts and load errors become a null icon rather than an
									// error, so the notification is still built.
									return null;
								}
							})
							.map(new Func1<Bitmap, Bitmap>() {
								@Override
								public Bitmap call(Bitmap bitmap) {
									// Round the image on API levels above 19
									if (bitmap != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
										bitmap = roundCorners(bitmap);
									}
									return bitmap;
								}

								private Bitmap roundCorners(Bitmap source) {
									// The output has the source's size and config; corners outside
									// the rounded shape are never painted.
									Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
									Canvas canvas = new Canvas(output);
									Paint paint = new Paint();
									// Clamp tiling just repeats edge pixels, and the shape never
									// leaves the bitmap bounds, so no repeat is drawn.
									BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
									paint.setAntiAlias(true);
									paint.setShader(shader);
									RectF rect = new RectF(canvas.getClipBounds());
									// Radii of half the width and height make a square bitmap a
									// circle, for example 96x96 gives 48 and 48; non-square sizes
									// give an ellipse.
									canvas.drawRoundRect(rect, output.getWidth() / 2, output.getHeight() / 2, paint);
									return output;
								}
							});
				} else {
					return Observable.just((Bitmap) null);
				}
			}
		}).map(new Func1<Bitmap, Notification>() {
			@Override
			public Notification call(Bitmap bitmap) {
				return buildNotification(bitmap);
			}
			private Notification buildNotification(Bitmap bitmap) {
				builder.setContentTitle((CharSequence) title)
						.setContentIntent(contentIntent)
						.setContentText(context.getString(Resources2.StringRes.flipboard_app_title))
						.setTicker(rows[rows.length - 1])
						.setSmallIcon(Resources2.DrawableRes.flipboard_status_bar)
						.setColor(ContextCompat.getColor(context, Resources2.ColorRes.brand_red))
						.setLargeIcon(bitmap);

				NotificationCompat.InboxStyle inboxBuilder = new NotificationCompat.InboxStyle();
				// Each row becomes one line of the expanded inbox view, in array order.
				for (String row : rows) {
					inboxBuilder.addLine(row);
				}
				builder.setStyle(inboxBuilder);
				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				return notification;
			}
		});
	}
}
