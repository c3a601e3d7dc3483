/*
 * Draws thin light-gray divider lines between the feed item views of a section page laid out by a
 * template. setData stores the template, the items, their views and a hide-media flag, then asks
 * for a redraw. onDraw walks each item view together with the template area at the same index, and
 * draws a line along the view's right or bottom edge only where that area ends before the page
 * edge. setSubViewsOrientation selects which set of template areas and coordinates onDraw reads.
 * No dividers are drawn when there is more than one item, the manager says to skip dividers, and
 * the first item is an image or video or media is hidden.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.gui.section.item.FeedItemView;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;

import java.util.List;

public class SectionDividerView extends View {
    private Paint linePaint;
    private boolean vertical;
    private SectionPageTemplate template;
    private List<FeedItem> items;
    private List<FeedItemView> itemViews;
    private boolean hideMedia;

    public SectionDividerView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.lightgray));
        linePaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 gives Android's hairline mode, so each line is one pixel wide
        // whatever the canvas scale.
        linePaint.setStrokeWidth(0f);
    }

    protected void setSubViewsOrientation(boolean vertical) {
        this.vertical = vertical;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setData must supply a non-null template whenever itemViews is non-null, because the loop
        // reads it without a check.
        if (itemViews != null) {
            int borderMargin = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
            boolean shouldHideItem;
            for (int itemIndex = 0; itemIndex < itemViews.size(); itemIndex++) {
                // Areas are matched to views by index, so the template needs at least as many
                // areas for this orientation as there are item views, or get throws.
                SectionPageTemplate.Area area = template.getAreas(vertical).get(itemIndex);
                FeedItemView itemView = itemViews.get(itemIndex);
                View v = itemView.getView();

                shouldHideItem = false;
                // The hide decision never depends on itemIndex, so it gives the same answer for
                // every item on the page.
                if (items != null && items.size() > 1) {
                    FeedItem firstFeedItem = items.get(0);
                    if (FlipboardManager.getInstance().shouldSkipItemDividers() &&
                            (hideMedia || firstFeedItem.isImage() || firstFeedItem.isVideo())) {
                        shouldHideItem = true;
                    }
                }
                if (!shouldHideItem) {
                    float itemY = area.getY(vertical);
                    float itemX = area.getX(vertical);
                    float itemXWithExtraWidth = itemX + area.getWidth(vertical);
                    // Rounding to three decimals makes a float sum that lands a hair off 1.0 count
                    // as reaching the page edge, so no divider is drawn along the page's right
                    // side.
                    itemXWithExtraWidth = roundTo(itemXWithExtraWidth, 3);
                    int itemLeft = v.getLeft();
                    int itemRightExcludingExtraWidth = v.getRight();
                    int itemTop = v.getTop();
                    float itemRelativeY = itemY + area.getHeight(vertical);
                    itemRelativeY = roundTo(itemRelativeY, 3);
                    int itemBottom = v.getBottom();

                    // Area coordinates are compared against 1, so an area whose right edge falls
                    // below 1 has a neighbour to its right and gets a vertical line at the view's
                    // right.
                    if (itemXWithExtraWidth < 1) {
                        // vertical (right) item edge
                        canvas.drawLine(itemRightExcludingExtraWidth, itemTop, itemRightExcludingExtraWidth, itemBottom, linePaint);
                    }
                    if (itemRelativeY < 1) {
                        // horizontal (bottom) item edge
                        int stopXBorderMarging = 0;
                        int startXBoarderMargin;
                        // The bottom line is inset by item_space on any side that touches the page
                        // edge. For an area at x 0 with width 0.5, the start is inset by
                        // borderMargin and the stop is not; for x 0.5 with width 0.5, only the
                        // stop is inset.
                        if (itemX > 0) {
                            startXBoarderMargin = 0;
                        }
                        else {
                            startXBoarderMargin = borderMargin;
                        }
                        if (itemXWithExtraWidth < 1) {
                           stopXBorderMarging = 0;
                        } else {
                            stopXBorderMarging = borderMargin;
                        }
                        canvas.drawLine(itemLeft + startXBoarderMargin, itemBottom, itemRightExcludingExtraWidth - stopXBorderMarging, itemBottom, linePaint);
                    }
                }
            }
        }
    }

    /**
     * Scales by 10^decimals, rounds to the nearest whole number, then scales back. For example,
     * 1.0004 with 3 decimals becomes 1000.4, rounds to 1000, and returns 1.0.
     */
    private float roundTo(float value, int decimals){
        float ten = (int)Math.pow(10, decimals);
        return(Math.round(value * ten) / ten);
    }

    /**
     * Replaces all drawing input at once and invalidates, so the next onDraw uses the new template
     * and views together.
     */
    public void setData(SectionPageTemplate template, List<FeedItem> items, List<FeedItemView> itemViews, boolean hideMedia) {
        this.template = template;
        this.items = items;
        this.itemViews = itemViews;
        this.hideMedia = hideMedia;
        invalidate();
    }
}
