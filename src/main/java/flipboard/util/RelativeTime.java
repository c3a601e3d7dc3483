/*
 * Formats millisecond timestamps relative to the current time as localized strings, plus helpers
 * for elapsed seconds and local wall-clock seconds. Minutes and hours come from the raw
 * millisecond difference, while days come from the difference of local Julian day numbers, so
 * crossing midnight counts as a day even when fewer than 24 hours have passed. formatTimeAgoShort
 * uses the compact unit form from formatTimeSinceWithUnits for up to five calendar days and the
 * longer phrases or dates from formatTimeAgo after that.
 */
package flipboard.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import flipboard.resources.R;
import flipboard.toolbox.Format;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility for describing relative time intervals.
 */
public class RelativeTime {

    /**
     * Takes seconds; for example 3725 gives "1:02:05" and 65 gives "01:05".
     */
    public static CharSequence formatElapsedTime(long timeInSeconds) {
        return DateUtils.formatElapsedTime(timeInSeconds);
    }

    /**
     * Uses the full-word strings rather than the abbreviated ones.
     */
    public static CharSequence formatTimeSince(Context context, long time) {
        return formatTimeSinceWithUnits(context, time, false);
    }

    public static CharSequence formatTimeSinceWithUnits(Context context, long time, boolean abbreviate) {
        // The two arrays are parallel: slots 0 to 2 take a count for minutes, hours and days, and
        // slots 3 to 5 hold the one-unit texts. In abbreviated mode the one-unit slots reuse the
        // count formats, which is why they are then formatted with 1.
        int[] formatIds = {R.string.n_m_format, R.string.n_h_format, R.string.n_d_format, R.string.n_m_format, R.string.n_h_format, R.string.n_d_format};
        int[] stringIds = {R.string.n_mins_format, R.string.n_hours_format, R.string.n_days_format, R.string._1_min, R.string._1_hour, R.string._1_day};
        int[] ids = abbreviate ? formatIds : stringIds;
        final long now = System.currentTimeMillis();
        final long delta_ms = now - time;
        final long minutes = delta_ms / 60000;
        final long hours = delta_ms / 3600000;

        // The day difference uses each instant's local GMT offset, so it counts local calendar
        // days, including across a daylight-saving change.
        Time updateTime = new Time();
        updateTime.set(time);
        Time nowTime = new Time();
        nowTime.set(now);
        int updateJulian = Time.getJulianDay(time, updateTime.gmtoff);
        long deltaDays = Time.getJulianDay(now, nowTime.gmtoff) - updateJulian;


        String elapsedTime;
        // Differences up to one minute, including future times that give a negative difference,
        // all read as one minute.
        if (minutes <= 1) {
            // 1 min
            elapsedTime = context.getString(ids[3]);
            if (abbreviate) {
                elapsedTime = Format.format(elapsedTime, 1);
            }
        } else if (hours < 1) {
            // 1 to 60 mins
            elapsedTime = Format.format(context.getString(ids[0]), minutes);
        } else if (hours < 24) {
            // 1 hour to 24 hours
            if (hours == 1) {
                // 1 hour
                elapsedTime = context.getString(ids[4]);
                if (abbreviate) {
                    elapsedTime = Format.format(elapsedTime, hours);
                }
            } else {
                elapsedTime = Format.format(context.getString(ids[1]), hours);
            }
        } else {
            // Past 24 hours the calendar day difference is used, not hours / 24. Example: from
            // 23:30 two days ago to 00:30 now is 25 hours but deltaDays 2, so it reads as 2 days;
            // a difference of exactly one day uses the one-day text.
            if (deltaDays == 1) {
                // 1 day
                elapsedTime = context.getString(ids[5]);
                if (abbreviate) {
                    elapsedTime = Format.format(elapsedTime, deltaDays);
                }
            } else {
                elapsedTime = Format.format(context.getString(ids[2]), deltaDays);
            }
        }

        return elapsedTime;
    }

    public static CharSequence formatTimeAgo(Context context, long time) {
        final long now = System.currentTimeMillis();
        final long delta_ms = now - time;
        final long minutes = delta_ms / 60000;
        final long hours = delta_ms / 3600000;

        Time updateTime = new Time();
        updateTime.set(time);
        Time nowTime = new Time();
        nowTime.set(now);
        int updateJulian = Time.getJulianDay(time, updateTime.gmtoff);
        long deltaDays = Time.getJulianDay(now, nowTime.gmtoff) - updateJulian;

        CharSequence elapsedTime;

        // Anything under five minutes, or in the future, reads as just now, so minute counts start
        // at 5.
        if (delta_ms < TimeUnit.MINUTES.toMillis(5)) {
            elapsedTime = context.getString(R.string.just_now);
        } else if (minutes < 60) {
            if (minutes == 1) {
                elapsedTime = context.getString(R.string._1_minute_ago);
            } else {
                elapsedTime = Format.format(context.getString(R.string.n_minutes_ago_format), minutes);
            }
        } else if (deltaDays == 0) {
            // Hour counts are used only while the time falls on the same local day as now.
            if (hours == 1) {
                elapsedTime = context.getString(R.string._1_hour_ago);
            } else {
                elapsedTime = Format.format(context.getString(R.string.n_hours_ago_format), hours);
            }
        } else if (deltaDays == 1) {
            // A previous local day reads as yesterday even when only a few hours have passed.
            elapsedTime = context.getString(R.string.yesterday);
        } else if (deltaDays < 7) {
            // Two to six days back shows the weekday name, and under a year the abbreviated month
            // and day without the year.
            elapsedTime = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (deltaDays < 365) {
            elapsedTime = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        } else {
            elapsedTime = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_ABBREV_MONTH);
        }

        return elapsedTime;
    }

    /**
     * Returns a recent time in a shortened format.
     */
    public static CharSequence formatTimeAgoShort(Context context, long time) {
        final long now = System.currentTimeMillis();
        Time updateTime = new Time();
        updateTime.set(time);
        Time nowTime = new Time();
        nowTime.set(now);
        int updateJulian = Time.getJulianDay(time, updateTime.gmtoff);
        long deltaDays = Time.getJulianDay(now, nowTime.gmtoff) - updateJulian;

        // Up to five local days uses the abbreviated unit form; from six days on, formatTimeAgo
        // gives a weekday or a date.
        if (deltaDays <= 5) {
            return formatTimeSinceWithUnits(context, time, true);
        }

        return formatTimeAgo(context, time);
    }

    public static long getLocalTimeSeconds() {
        Calendar cal = Calendar.getInstance();
        long milliseconds1970 = cal.getTimeInMillis();
        TimeZone tz = cal.getTimeZone();
        // getOffset includes daylight saving at this instant. Example: at UTC-5 the offset is
        // -18,000,000 ms, so 18,000 seconds are subtracted from the UTC seconds.
        long dstOffset = tz.getOffset(milliseconds1970);

        // Adds the zone and DST offset to now, giving local wall-clock seconds.
        return (milliseconds1970 + dstOffset) / 1000;
    }
}
