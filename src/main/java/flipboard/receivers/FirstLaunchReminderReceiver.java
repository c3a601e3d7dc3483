/*
 * Schedules an alarm that repeatedly reminds a user without a uid to come back, and handles the
 * alarm when it fires. onReceive shows the reminder only while the shown count is below the
 * configured maximum, no user is logged in and the app is inactive; otherwise it cancels the
 * alarm. Scheduling, cancelling and the cancel inside onReceive all build their PendingIntent with
 * request code 270101, so they refer to the same alarm. All work runs on the IO thread under a
 * partial wake lock.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.FirstLaunchReminderNotification;
import flipboard.notifications.FlipboardNotification;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.usage.UsageEvent;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive returns at once, so the wake lock keeps the CPU awake until the IO work is
        // done.
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                String alarmAction = intent.getStringExtra("extra_alarm_action");
                // Intents without the action extra are ignored.
                if (alarmAction != null) {
                    ConfigSetting configSetting = ConfigAccessor.getConfig();
                    boolean isAppActive = ActivityTracker.instance.isActive();
                    boolean userLoggedIn = FlipboardManager.getInstance().getUser().hasUid();

                    if (alarmAction.equals("action_alarm_reminder")) {
                        int timesShown = FlipboardManager.getInstance().getPreferences().getInt("pref_times_first_launch_reminder_shown", 0);
                        // Example: with a maximum of 3 and 3 reminders already shown, this is
                        // false and the alarm is cancelled.
                        boolean lowerThanMax = timesShown < configSetting.getFirstRunNotificationMaxTimes();

                        if (lowerThanMax && !userLoggedIn && !isAppActive) {
                            logEvent(UsageEvent.EventAction.trigger_notification);
                            new FirstLaunchReminderNotification().show(context, "general_flipboard");
                            SharedPreferences.Editor editor = FlipboardManager.getInstance().getPreferences().edit();
                            editor.putInt("pref_times_first_launch_reminder_shown", timesShown + 1).apply();
                        } else {
                            // Rebuilt from the received intent with the same request code, so it
                            // matches the scheduled alarm and cancel stops further reminders.
                            PendingIntent cancelIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(cancelIntent);
                        }
                    }
                }
            }
        });
    }

    public static void scheduleReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting configSetting = ConfigAccessor.getConfig();
                // Config values are in seconds; an initial delay of 3600 becomes 3,600,000 ms.
                long firstDelay = configSetting.getFirstRunNotificationInitialDelay() * 1000L;
                long repeatingDelay = configSetting.getFirstRunNotificationRepeatDelay() * 1000L;
                Intent startIntent = new Intent(FlipboardManager.getInstance().getAppContext(), FirstLaunchReminderReceiver.class);
                startIntent.putExtra("extra_alarm_action", "action_alarm_reminder");
                // FLAG_CANCEL_CURRENT replaces any earlier reminder PendingIntent, so scheduling
                // again restarts the timing.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), 270101, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager am = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
                // A positive repeat delay gives an inexact repeating alarm; zero or less fires
                // once. ELAPSED_REALTIME alarms do not wake the device.
                if (repeatingDelay > 0) {
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + firstDelay, repeatingDelay, pendingIntent);
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + firstDelay, pendingIntent);
                }

                logEvent(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    public static void cancelReminder(Context context) {
        Intent cancelIntent = new Intent(FlipboardManager.getInstance().getAppContext(), FirstLaunchReminderReceiver.class);
        // Extras do not take part in PendingIntent matching, so this intent without the action
        // extra still matches the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), 270101, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // Also removes a reminder that is already on screen under notification ID 4.
        FlipboardNotification.cancel2(context, 4);
    }

    public static void onReminderClicked() {
        FlipboardManager.getInstance().setNavigationSource("reminder_notification");
        // Only the usage logging is moved to the IO thread; the navigation source is set on the
        // calling thread.
        FlipboardManager.getInstance().runOnIo(new Runnable() {
            @Override
            public void run() {
                logEvent(UsageEvent.EventAction.click_notification);
            }
        });
    }

    /**
     * The lock is acquired before the work is posted and released in finally, so an exception in
     * the work does not leave the device held awake.
     */
    private static void runWithWakeLock(Context context, final Runnable runnable) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        wakeLock.acquire();
        Runnable wakeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    wakeLock.release();
                }
            }
        };
        FlipboardManager.getInstance().runOnIo(wakeRunnable);
    }

    private static void logEvent(UsageEvent.EventAction eventAction) {
        UsageEvent.create(eventAction, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, "reminder")
            .submit();
    }
}
