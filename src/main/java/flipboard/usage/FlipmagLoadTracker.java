/*
 * Times one magazine load with a Firebase Performance trace named flipmag_load, held in static
 * state so only one is tracked at a time; stopTrace ends it only for an item whose id matches the
 * one startTrace recorded.
 */
package flipboard.usage;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import flipboard.model.FeedItem;

public class FlipmagLoadTracker {
    private static Trace trace;
    private static String loadingItemId;

    public static void startTrace(FeedItem item) {
        if (item == null || item.getSourceMagazineURL() == null) {
            // An item without a source magazine URL drops the current trace reference without
            // stopping it and leaves the old id in place, so a later stopTrace does nothing.
            trace = null;
            return;
        }
        trace = FirebasePerformance.startTrace("flipmag_load");
        loadingItemId = item.getId();
    }

    public static void stopTrace(FeedItem item) {
        boolean match = loadingItemId != null && item != null && item.getId() != null && item.getId().equals(loadingItemId);
        if (!match || trace == null) {
            return;
        }
        trace.stop();
        trace = null;
    }
}
