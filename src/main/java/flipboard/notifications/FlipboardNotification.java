/*
 * Defines the base type for app notifications: each subclass builds its Notification as an
 * Observable, and this class attaches the shared delete intent, moves delivery onto a named
 * network scheduler and posts the result. show drives the flow by subscribing to
 * createNotificationAsync, which wraps the subclass's createNotification. On Android O and later
 * it first makes sure the requested channel exists. The id given at construction is both the
 * system notification id and, in subclasses, the PendingIntent request code, so notifications
 * sharing an id replace one another.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.CrashReporter;
import flipboard.util.Log;

import rx.Observable;
import rx.functions.Func1;

public abstract class FlipboardNotification {

	public static final String EXTRA_NOTIFICATION_USAGE = "extra_notification_usage";
	/**
	 * NotificationExpirationReceiver reads this same key as a string literal, so the two must stay
	 * identical.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

	/**
	 * Fixed id for the first-launch reminder; reposting it replaces the one already shown.
	 */
	public static final int FIRST_LAUNCH_REMINDER = 4;

	int id;
	/**
	 * Copied onto every notification built after it is set, so setDeleteIntent must come before
	 * show to take effect.
	 */
	PendingIntent deleteIntent;

	public static int defaultId = 10000;

	public static final Log log = Log.getLog("notification");

	/**
	 * Turns any image-load error into a null bitmap, so subclasses still build a notification,
	 * just without the picture.
	 */
	protected static final Func1<Throwable, ? extends Bitmap> fallbackBitmap = new Func1<Throwable, Bitmap>() {
		@Override
		public Bitmap call(Throwable throwable) {
			return null;
		}
	};

	public FlipboardNotification(int id) {
		this.id = id;
	}

	/**
	 * Subscribers receive the notification on the "Notification images" scheduler, not on the
	 * calling thread, so show's posting code runs there.
	 */
	public Observable<Notification> createNotificationAsync(final Context context, final String channelId) {
		return createNotification(context, channelId)
				.map(new Func1<Notification, Notification>() {
					@Override
					public Notification call(Notification notification) {
						if (notification != null) {
							// Null notifications pass through untouched; show skips them.
							notification.deleteIntent = deleteIntent;
						}
						return notification;
					}
				})
				.observeOn(FlipboardManager.getInstance().getNetworkManager().getScheduler("Notification images"));
	}

	protected abstract Observable<Notification> createNotification(final Context context, final String channelId);

	public void setDeleteIntent(PendingIntent deleteIntent) {
		this.deleteIntent = deleteIntent;
	}

	public int getId() {
		return id;
	}

	public void show(final Context context, final String channelId) {
		createNotificationAsync(context, channelId)
				.subscribe(new EmptySubscriber<Notification>() {
					@Override
					public void onNext(Notification notification) {
						if (notification != null) {
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Channels exist only from API 26; older versions post without one.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								if (notificationManager != null) {
									// A channel is created only when missing, so once it exists
									// its importance, name and light settings are not changed by
									// later calls.
									if (notificationManager.getNotificationChannel(channelId) == null) {
										NotificationChannel channel;
										String channelName;
										// Only "breaking_news" gets high importance and its own
										// channel name; every other channel id gets low importance
										// under the app title.
										if (channelId.equals("breaking_news")) {
											channelName = context.getString(Resources2.StringRes.notification_channel_breaking_news);
											channel = new NotificationChannel(
													channelId,
													channelName,
													NotificationManager.IMPORTANCE_HIGH
											);
										} else {
											channelName = context.getString(Resources2.StringRes.flipboard_app_title);
											channel = new NotificationChannel(
													channelId,
													channelName,
													NotificationManager.IMPORTANCE_LOW
											);
										}

										channel.enableLights(true);
										channel.setLightColor(ContextCompat.getColor(context, Resources2.ColorRes.brand_red));
										notificationManager.createNotificationChannel(channel);
									}
								} else {
									// The failure is reported, and the notify step below is then
									// skipped because the manager is null.
									CrashReporter.reportException(new RuntimeException("NotificationManager was null trying to show a notification with channel"), null);
								}
							}
							if (notificationManager != null) {
								try {
									// Posting under an id already in use replaces that
									// notification instead of adding a second one.
									notificationManager.notify(id, notification);
								} catch (SecurityException e) {
									// A SecurityException is reported together with the
									// notification's text form rather than thrown out of onNext.
									RuntimeException reportException = new RuntimeException(e);
									CrashReporter.reportException(reportException, notification.toString());
								}
							}
						}
					}
				});
	}

	/**
	 * Removes the notification with this id, as NotificationExpirationReceiver does when its alarm
	 * fires.
	 */
	public static void cancel2(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

}
