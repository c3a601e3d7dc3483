package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows who posted an item and where it comes from (publisher, author, service), laid
 * out by the item view that holds it.
 */
public interface AttributionView {

    void bind(Section section, FeedItem item);

    void setInverted(boolean inverted);

    void setVisibility(int visibility);

    void setId(int id);

    /**
     * These match View's own signatures, so a View implementing this interface needs no extra code
     * for them.
     */
    void measure(int widthMeasureSpec, int heightMeasureSpec);

    int getMeasuredWidth();

    int getMeasuredHeight();

    void layout(int left, int top, int right, int bottom);
}
