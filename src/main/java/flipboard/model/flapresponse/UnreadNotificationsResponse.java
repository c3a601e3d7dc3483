package flipboard.model.flapresponse;

import java.util.Map;

/**
 * Unread notification counts, keyed by the notifications section's remote id.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    /**
     * Values are boxed Integers, so a missing key reads as null, not zero.
     */
    public Map<String, Integer> unreadCounts;

    /**
     * Zero when the answer holds no count for that section.
     */
    public int getUnreadCount(String remoteId) {
        // A missing map and a missing key both count as zero, so callers never get null. Example:
        // with {"a": 3}, "a" gives 3 and any other id gives 0.
        if (unreadCounts == null) {
            return 0;
        }
        Integer count = unreadCounts.get(remoteId);
        // The null check keeps unboxing from throwing NullPointerException.
        return count != null ? count : 0;
    }
}
