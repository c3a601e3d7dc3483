/*
 * Shows a sidebar group's feed items as a carousel of magazine tiles drawn over a pager of item
 * background images, with a title above. setPagebox copies the group's items into one shared list
 * and hands it to both the carousel and the background pager, which are connected through
 * carousel.linkPager. It also sets the title and requests image prefetch for the first batch.
 * onPageSelected extends that prefetch window as the user pages. bindItem should run before
 * measuring, because it sets headerOffset, which pushes the title and carousel down. It should
 * also run before any tap, because trackTap reads the section from bindItem and the hints stored
 * by setPagebox.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.DepthPageTransformer;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MediaPagerAdapter;
import flipboard.gui.SyncedViewPager;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PageboxPaginatedCarousel extends MarginViewGroup implements PageboxItem, CarouselView.ViewFactory<FeedItem>, ViewPager.OnPageChangeListener {
    // Number of background images prefetched at a time.
    private static int prefetchCount = 5;

    private FLTextView titleView;
    private View darkeningView;
    private SyncedViewPager backgroundPager;
    private CarouselView carousel;
    private final List<FeedItem> items = new ArrayList<>();
    /**
     * Inclusive index of the last item whose image prefetch has been requested; it is -1 when the
     * list is empty, and onPageSelected compares against it.
     */
    private int loadedEnd;
    private FeedItem currentItem;
    private Section section;
    /**
     * Pixels reserved at the top for the action bar, set in bindItem; it is subtracted from the
     * carousel height in onMeasure and added to the title's top in onLayout.
     */
    private int headerOffset;
    private SidebarGroup.RenderHints pageboxHints;
    String usageType;
    /**
     * Size of the group's item list when setPagebox ran; it is reported as number_items in usage
     * events.
     */
    private int itemCount;

    public PageboxPaginatedCarousel(Context context) {
        super(context);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.carousel_title);
        darkeningView = findViewById(R.id.carousel_background_darkening);
        backgroundPager = (SyncedViewPager) findViewById(R.id.carousel_background_pager);
        carousel = (CarouselView) findViewById(R.id.carousel);
        carousel.setViewAdapter(this);
        carousel.setOnPageChangeListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The title is measured first because its measured height is subtracted from the
        // carousel's height just below.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        int innerRightMargin = getPaddingLeft() + getPaddingRight();
        int carouselWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - innerRightMargin, MeasureSpec.EXACTLY);
        // Carousel height is whatever is left below the title, forced exactly; e.g. height 1000,
        // padding 20+20, title 60, headerOffset 56 gives 844.
        int carouselHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - titleView.getMeasuredHeight() - headerOffset, MeasureSpec.EXACTLY);
        // The background pager and darkening view get the parent's own specs, ignoring padding and
        // header offset, so they cover the whole view.
        backgroundPager.measure(widthMeasureSpec, heightMeasureSpec);
        darkeningView.measure(widthMeasureSpec, heightMeasureSpec);
        carousel.measure(carouselWidthSpec, carouselHeightSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int edgeLeft = getPaddingLeft();
        int edgeRight = (right - left) - getPaddingRight();

        int edgeY = getPaddingTop() + headerOffset;

        // The background and darkening layers start at y 0 rather than edgeY, so they sit behind
        // the header area and title. Only the title's result advances edgeY.
        layoutVerticalTop(backgroundPager, 0, edgeLeft, edgeRight, Gravity.CENTER_HORIZONTAL);
        layoutVerticalTop(darkeningView, 0, edgeLeft, edgeRight, Gravity.CENTER_HORIZONTAL);
        edgeY += layoutVerticalTop(titleView, edgeY, edgeLeft, edgeRight, Gravity.START);
        layoutVerticalTop(carousel, edgeY, edgeLeft, edgeRight, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        // The list is refilled in place, and the same object goes to both the carousel and the
        // background adapter, so a position means the same item in both.
        items.clear();
        items.addAll(sidebarGroup.items);
        carousel.setItems(items);
        carousel.linkPager(backgroundPager);
        backgroundPager.setPageTransformer(false, new DepthPageTransformer());
        backgroundPager.setAdapter(new MediaPagerAdapter(items) {
            @Override
            public Image getImage(Object item) {
                return getItemImage((FeedItem) item);
            }

            public Image getItemImage(FeedItem item) {
                return item.getAvailableImage();
            }
        });

        // The title prefers the first item's subhead and falls back to the group title. With no
        // items the title keeps its previous text.
        if (!items.isEmpty()) {
            FeedItem firstItem = items.get(0);
            if (firstItem.getSubhead() != null) {
                titleView.setText(firstItem.getSubhead());
            } else {
                titleView.setText(sidebarGroup.title);
            }
        }
        // With an empty list prefetchImages sets loadedEnd to min(4, -1) = -1 and the loop body
        // never runs.
        prefetchImages(0);
        pageboxHints = sidebarGroup.getPageboxHints();
        usageType = sidebarGroup.usageType;
        itemCount = sidebarGroup.items.size();
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        this.currentItem = item;
        this.section = section;
        if (this.section == null || this.section.isCoverStories()) {
            headerOffset = 0;
        } else {
            headerOffset = getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        }
    }

    @Override
    public FeedItem getItem() {
        return currentItem;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void setActionClickListener(int index, OnClickListener onClickListener) {
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The next batch is requested once the selection comes within two items of loadedEnd.
        // After the first batch (0..4, loadedEnd 4), selecting page 2 gives 2+2 >= 4, so
        // prefetchImages(4) requests items 4..8.
        if (position + 2 >= loadedEnd) {
            prefetchImages(loadedEnd);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getViewType(FeedItem parent, int position) {
        // There is a single view type, so any convertView handed back is a PaginatedMagazineTile
        // and the cast below holds.
        return 0;
    }

    @Override
    public View createView(final FeedItem item, final int position, View convertView, ViewGroup container) {
        final PaginatedMagazineTile tile;
        // A recycled tile is rebound, and both click listeners are replaced, so they capture this
        // call's item instead of an earlier one.
        if (convertView != null) {
            tile = (PaginatedMagazineTile) convertView;
        } else {
            tile = (PaginatedMagazineTile) View.inflate(container.getContext(), R.layout.paginated_magazine_tile, null);
        }
        tile.setItem(item);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ad click is logged only when the item carries a click value; the usage tap
                // and the section launch happen either way.
                if (item.getClickValue() != null) {
                    FLAdManager.logAdClick(item.getClickValue(), null, item.getFlintAd(), false);
                }
                trackTap(item.getRemoteid(), UsageEvent.EventAction.enter);
                SectionLauncher.forSectionLink(ConversionHelper.feedItemToFeedSectionLink(item))
                        .openSection(getContext(), SidebarGroup.getPageboxNavFrom(usageType));
            }
        });
        // This listener only records a subscribe tap, keyed by the remote id of the section link
        // built from the item.
        tile.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackTap(ConversionHelper.feedItemToFeedSectionLink(item).remoteid, UsageEvent.EventAction.subscribe);
            }
        });
        return tile;
    }

    private void prefetchImages(int start) {
        // The window is capped at the last index. For example, start 0 with 12 items gives min(4,
        // 11) = 4, and start 10 gives min(14, 11) = 11.
        loadedEnd = Math.min((start + prefetchCount - 1), items.size() - 1);
        for (int index = start; index <= loadedEnd; index++) {
            FeedItem item = items.get(index);

            String url;
            // Before the first measure the measured width is 0, so image URLs are picked for the
            // screen size instead.
            if (getMeasuredWidth() > 0) {
                url = item.getBestUrl(getMeasuredWidth(), getMeasuredHeight());
            } else {
                // Fallback to use screen size.
                url = item.getBestUrl(FlipboardManager.getInstance().getScreenWidthPixels(), FlipboardManager.getInstance()
                        .getScreenHeightPixels());
            }

            if (url != null) {
                ImageLoader.with(getContext()).load(url).prefetch();
            }
        }
    }

    /**
     * Builds and submits one pagebox_tap event. It needs section (from bindItem) and pageboxHints
     * (from setPagebox) to be set.
     */
    void trackTap(String targetId, UsageEvent.EventAction action) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, targetId)
                .set(UsageEvent.CommonEventData.method, action)
                .submit();
    }
}
