/*
 * Partner end card that lists feed items in fixed-height rows under a toolbar, with as many rows
 * as fit the space. create builds the views once, with the row count derived from screen height,
 * then binds the items and requests commentary for their primary items. onMeasure recomputes the
 * row count from the real height and rebinds when it changes. updateItems moves the first item
 * with an image into the top row, which takes the leftover height. SeparatorView draws lines under
 * the other visible rows, and test logs a display event.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.listeners.Predicate;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageEvents;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * List of simple post items shown as a partner end card.
 */
public class SimplePostItemList extends FrameLayout implements Predicate {
    private FeedItem feedItem;
    private Section section;
    private FLToolbar toolbar;
    private LinearLayout itemContainer;
    /**
     * Filled once by addItemViews; a larger row count computed later in onMeasure adds no views,
     * so rows beyond this list never appear.
     */
    final List<SimplePostItemView> itemViews = new ArrayList<>(5);
    private final List<FeedItem> items = new ArrayList<>(5);
    /**
     * Field initializers run after super(context), so getResources is available here.
     */
    private int actionBarHeight = getResources().getDimensionPixelSize(Resources2.Dimen.action_bar_height);
    private int itemHeight = getResources().getDimensionPixelSize(Resources2.Dimen.section_simple_post_item_height);
    /**
     * Number of rows currently bound and shown; SeparatorView reads it when drawing.
     */
    int visibleCount;
    private int rowCount;
    private String navFrom;

    public SimplePostItemList(Context context) {
        super(context);
    }

    public static SimplePostItemList create(Context context, CharSequence title, List<FeedItem> items, Section section, FeedItem feedItem, String navFrom) {
        SimplePostItemList list = new SimplePostItemList(context);
        list.setUp(context);
        // section must be set before setItems, because updateItems binds each row with it;
        // feedItem is only read by test, so setting it afterwards is enough.
        list.section = section;
        list.navFrom = navFrom;
        list.setTitle(title);
        list.setItems(items);
        list.feedItem = feedItem;
        list.setBackgroundResource(Resources2.ColorRes.background_light);

        List<FeedItem> primaryItems = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            primaryItems.add(item.getPrimaryItem());
        }
        FlipboardManager.getInstance().fetchCommentary(primaryItems, null);
        return list;
    }

    private void setUp(Context context) {
        addView(new SeparatorView(context));
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        addView(itemContainer);
        LayoutInflater.from(context).inflate(Resources2.Layout2.simple_post_item_toolbar_inverted, this);
        toolbar = (FLToolbar) findViewById(Resources2.Id.simple_post_item_toolbar);
        addItemViews(context);
    }

    private void addItemViews(Context context) {
        // Integer division drops partial rows: a 1920 px screen with a 72 px status bar, a 168 px
        // action bar and 240 px rows gives 1680 / 240 = 7 rows.
        rowCount = (DisplayUtil.getScreenHeight() - DisplayUtil.getStatusBarHeight(context) - actionBarHeight) / itemHeight;
        for (int itemIndex = 0; itemIndex < rowCount; itemIndex++) {
            SimplePostItemView itemView = new SimplePostItemView(context);
            // The first row has zero height and weight 1, so it absorbs whatever height the fixed
            // rows leave.
            if (itemIndex == 0) {
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            } else {
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight, 0));
            }
            itemContainer.addView(itemView);
            itemViews.add(itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (measuredHeight > 0) {
            int lastRowCount = rowCount;
            // Uses the measured height and no status bar; 1752 px gives (1752 - 168) / 240 = 6.
            // Rebinding happens before super.onMeasure, so the new visibility applies in this same
            // pass.
            rowCount = (measuredHeight - actionBarHeight) / itemHeight;
            if (rowCount != lastRowCount) {
                updateItems();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Added to the frame before itemContainer, so it draws behind the rows.
     */
    private class SeparatorView extends View {
        private final Paint separatorPaint = new Paint();

        public SeparatorView(Context context) {
            super(context);
            separatorPaint.setColor(ContextCompat.getColor(context, Resources2.ColorRes.separator));
            separatorPaint.setStyle(Paint.Style.FILL);
            separatorPaint.setStrokeWidth(DisplayUtil.dpToPx(1f, context));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final float width = SimplePostItemList.this.getWidth();
            // Subtracting one leaves no line under the last visible row; with 4 visible rows, rows
            // 0 to 2 are checked. Row 0 is skipped because updateItems always gives it image mode
            // 1.
            int endIndex = Math.min(visibleCount, itemViews.size()) - 1;
            for (int i = 0; i < endIndex; i++) {
                SimplePostItemView itemView = itemViews.get(i);
                if (itemView.getImageMode() != 1) {
                    float top = itemView.getBottom();
                    canvas.drawLine(0, top, width, top, separatorPaint);
                }
            }
        }
    }

    private void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    private void setItems(List<FeedItem> items) {
        // Items are copied into this list, so later changes to the caller's list do not change
        // what is bound.
        ShareHelper.assertUiThread("SimplePostItemList:setItems");
        this.items.clear();
        this.items.addAll(items);
        updateItems();
    }

    private void updateItems() {
        visibleCount = Math.min(rowCount, items.size());

        int itemViewCount = itemViews.size();
        int imageIndex = 0;
        // Searches only the first itemViewCount - 1 items and stays 0 when none has an image, so
        // row 0 then shows item 0.
        for (int i = 0; i < itemViewCount - 1 && i < items.size(); i++) {
            if (items.get(i).getAvailableImage() != null) {
                imageIndex = i; // first item with an image
                break;
            }
        }
        for (int itemIndex = 0; itemIndex < itemViewCount; itemIndex++) {
            SimplePostItemView itemView = itemViews.get(itemIndex);
            if (itemIndex < visibleCount) {
                FeedItem item;
                int imageMode;
                if (itemIndex == 0) {
                    item = items.get(imageIndex);
                    imageMode = 1;
                } else {
                    // Swaps item 0 into the slot the image item left. If only item 2 has an image,
                    // row 0 shows item 2, row 1 shows item 1, and row 2 shows item 0.
                    if (itemIndex == imageIndex) {
                        // This item is replacing the first item to include an image
                        item = items.get(0);
                    } else {
                        item = items.get(itemIndex);
                    }
                    imageMode = 0;
                }
                itemView.setImageMode(imageMode);
                itemView.bind(section, item);
                itemView.setFrom("partner_end_card");
                itemView.setVisibility(View.VISIBLE);
            } else {
                // Unused rows are GONE rather than invisible, so the weighted first row can grow
                // into their space.
                itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean test(boolean displayed) {
        if (displayed) {
            UsageEvents.createItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display, section, feedItem, null)
                    .set(UsageEvent.CommonEventData.type, "partner_end_card")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }
        return displayed;
    }
}
