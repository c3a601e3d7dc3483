/*
 * Runs under Core so that DisplayUtil and FlipboardUsageManager have an app context. truncate is
 * checked on null, blank, padded and over-long text. Two crash reports are recorded, then the
 * cache file in the app's files directory is read back with readValues to check their order and
 * fields.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import flipboard.app.Core;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** The rules of the toolbox that need Android: text cut for sharing, and the usage events kept while they cannot be sent. */
public class ToolboxRulesTest extends Core {

    @Test
    public void truncateTrimsThenCuts() {
        // Null input gives an empty string, not null.
        assertEquals("", DisplayUtil.truncate(null, 5));
        assertEquals("", DisplayUtil.truncate("   \n", 0));
        assertEquals("a b", DisplayUtil.truncate("  a b  ", 5));
        // Trimming comes first, so the leading space does not use up any of the 3 characters.
        assertEquals("abc", DisplayUtil.truncate(" abcdef", 3));
        // A negative length leaves the trimmed text whole instead of failing.
        assertEquals("abcdef", DisplayUtil.truncate("abcdef ", -1));
    }

    @Test
    public void usageEventsKeptOnDiskReadBackOneByOne() throws IOException {
        File cache = new File(FlipboardManager.getInstance().getAppContext().getFilesDir(), "usage-events.json");
        // Deleting the file first leaves only the two reports below in it, so the count of 2 does
        // not depend on an earlier run.
        cache.delete();
        FlipboardUsageManager.Companion.reportCrash(new Thread("first"), new IllegalStateException("one"));
        FlipboardUsageManager.Companion.reportCrash(new Thread("second"), new IOException("two"));

        List<UsageEvent> events;
        try (InputStream in = new FileInputStream(cache)) {
            // readValues parses the stream into a list in the order the events were written.
            events = FlipboardUsageManager.instance.readValues(in);
        }
        assertEquals(2, events.size());
        assertEquals(UsageEvent.EventAction.crash_report, events.get(0).event_action);
        assertEquals(UsageEvent.EventCategory.general, events.get(0).event_category);
        // Each report keeps the exception's class name under type and the reporting thread's name
        // under target_id.
        assertEquals("java.lang.IllegalStateException", events.get(0).event_data.get("type"));
        assertEquals("first", events.get(0).event_data.get("target_id"));
        assertEquals("java.io.IOException", events.get(1).event_data.get("type"));
        assertEquals("second", events.get(1).event_data.get("target_id"));
        assertFalse(events.contains(null));
    }
}
