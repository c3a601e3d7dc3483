/*
 * Wraps either a feed item or a non-item row (placeholder, footer or spinner) so one notification
 * list can hold both. The constructor is private, so the four static factories are the only way to
 * build a row, and only forItem sets feedItem.
 */
package flipboard.gui.notifications;

import flipboard.model.FeedItem;

/**
 * Stand-in for {@link flipboard.model.FeedItem} that can represent other types of UI elements.
 */
public class NotificationRow {
    /**
     * Row type codes stored in rowType; each factory passes exactly one of them.
     */
    private static final int ITEM = 0;
    private static final int FOOTER = 3;
    private static final int SPINNER = 4;
    private static final int PLACEHOLDER = 2;

    /**
     * One of {@link flipboard.gui.notifications.NotificationRow#ITEM}, {@link flipboard.gui.notifications.NotificationRow#PLACEHOLDER},
     * {@link flipboard.gui.notifications.NotificationRow#FOOTER}, or {@link flipboard.gui.notifications.NotificationRow#SPINNER}
     */
    public final int rowType;
    /**
     * Non-null only for rows made by forItem; the other three factories pass null.
     */
    public final FeedItem feedItem;
    public final String label;

    public static NotificationRow forItem(FeedItem item) {
        return new NotificationRow(ITEM, item, null);
    }

    public static NotificationRow forPlaceholder() {
        return new NotificationRow(PLACEHOLDER, null, null);
    }

    public static NotificationRow forFooter() {
        return new NotificationRow(FOOTER, null, null);
    }

    public static NotificationRow forSpinner() {
        return new NotificationRow(SPINNER, null, null);
    }

    /**
     * Every factory shown passes null for label, so label is null on every row built through them.
     */
    private NotificationRow(int rowType, FeedItem feedItem, String label) {
        this.rowType = rowType;
        this.feedItem = feedItem;
        this.label = label;
    }

}
