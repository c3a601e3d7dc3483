/*
 * Checks how RelativeTime, FeedTextFormatterKt.formatTimestamp and SectionCoverUtils.formatCount
 * render ages and counts. Before each test the JVM-wide default locale and time zone are set to US
 * and UTC, so the expected English words and the absolute date do not depend on the machine. After
 * each test they are put back. Each age is made by subtracting a span from the current clock just
 * before the call, so the expected text assumes the call runs within a moment of that subtraction.
 */
package flipboard.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import flipboard.app.Core;
import flipboard.gui.section.SectionCoverUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

/** How ages of items and counts read: the time since, the time ago, and large counts. */
public class UtilRulesTest extends Core {
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private Locale locale;
    private TimeZone timeZone;
    private Application context;

    @Before
    public void setUp() {
        // The defaults are saved before being replaced, because they are shared by the whole JVM
        // and tearDown must restore them for later tests.
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    private String since(long ago, boolean abbreviate) {
        // The span is subtracted from now to get the moment being described, and the CharSequence
        // result is turned into a String for comparison.
        return RelativeTime.formatTimeSinceWithUnits(context, System.currentTimeMillis() - ago, abbreviate).toString();
    }

    @Test
    public void timeSinceReadsInTheLargestWholeUnit() {
        // Thirty seconds still reads as 1 min, so a minute is the smallest unit shown.
        assertEquals("1 min", since(30_000, false));
        assertEquals("45 mins", since(45 * MINUTE, false));
        // Ninety minutes holds one whole hour, so it reads 1 hour, not 2.
        assertEquals("1 hour", since(90 * MINUTE, false));
        assertEquals("5 hours", since(5 * HOUR + 10 * MINUTE, false));
        assertEquals("3 days", since(72 * HOUR, false));

        assertEquals("1m", since(30_000, true));
        assertEquals("45m", since(45 * MINUTE, true));
        assertEquals("1h", since(90 * MINUTE, true));
        assertEquals("3d", since(72 * HOUR, true));

        // formatTimeAgo shows Just now for a 4-minute-old moment, while 30 minutes gets the
        // spelled-out form.
        assertEquals("Just now", RelativeTime.formatTimeAgo(context, System.currentTimeMillis() - 4 * MINUTE).toString());
        assertEquals("30 minutes ago", RelativeTime.formatTimeAgo(context, System.currentTimeMillis() - 30 * MINUTE).toString());
    }

    private String stamp(long agoMillis) {
        // formatTimestamp takes seconds, so the millisecond moment is divided by 1000.
        return FeedTextFormatterKt.formatTimestamp((System.currentTimeMillis() - agoMillis) / 1000, context).toString();
    }

    @Test
    public void itemTimestampsAreRelativeForAWeekThenADate() {
        assertEquals("Just now", stamp(20_000));
        // a time ahead of the clock reads as now
        assertEquals("Just now", stamp(-HOUR));
        assertEquals("10m", stamp(10 * MINUTE + 5_000));
        assertEquals("5h", stamp(5 * HOUR + MINUTE));
        // Thirty hours reads Yesterday, while 50 hours already uses the short day form.
        assertEquals("Yesterday", stamp(30 * HOUR));
        assertEquals("2d", stamp(50 * HOUR));
        // Six days and an hour is still short of a week, so it stays relative; only older items
        // get a calendar date.
        assertEquals("6d", stamp(6 * 24 * HOUR + HOUR));
        // 2020-01-05 12:00 UTC, in seconds
        assertEquals("January 5, 2020", FeedTextFormatterKt.formatTimestamp(1578225600L, context).toString());
    }

    @Test
    public void countsGroupThousandsThenShortenWithASuffix() {
        assertEquals("999", SectionCoverUtils.formatCount(999));
        assertEquals("1,500", SectionCoverUtils.formatCount(1500));
        // Up to 99,999 the whole number is shown with grouping commas.
        assertEquals("99,999", SectionCoverUtils.formatCount(99_999));
        // From 100,000 the number is shortened and given a k, M or G suffix.
        assertEquals("100k", SectionCoverUtils.formatCount(100_000));
        assertEquals("2.5M", SectionCoverUtils.formatCount(2_500_000));
        // 1,234,567,890 keeps one decimal, giving 1.2G.
        assertEquals("1.2G", SectionCoverUtils.formatCount(1_234_567_890));
        // A negative count keeps its sign ahead of the shortened form.
        assertEquals("-150k", SectionCoverUtils.formatCount(-150_000));
    }
}
