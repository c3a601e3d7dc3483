/*
 * Shows a horizontally swiping pager whose pages come from a caller-supplied ViewFactory through
 * the inner ItemPagerAdapter, which reuses page views by view type. Around the pager sit an
 * optional page indicator, a header built by bindHeader and a chevron added by showChevron. Each
 * scroll callback from the pager re-tints the header and fades its background between the colours
 * of video and non-video pages, moves the indicator, and then passes the callback on to an
 * optional external listener. setViewAdapter must run before setItems, which otherwise throws.
 * onMeasure sets itemWidth and itemHeight, which new pages and the parallax transformer read.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.BoardActions;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.resources.R;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.Util;
import flipboard.toolbox.listeners.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that lays out items in a horizontal, swipeable carousel.
 */
public class CarouselView extends MarginViewGroup implements ViewPager.OnPageChangeListener, Predicate {

    private SyncedViewPager pager;
    private PageIndicatorView pageIndicator;
    private View headerView;
    private ImageView chevronView;
    private FLTextView pageCountView;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private ImageView optOutView;
    private FlipboardActivity activity;
    /**
     * Both are clamped to 0..1 in init; itemScale shrinks the available height into itemHeight,
     * and itemAspectRatio turns itemHeight into itemWidth, so a page is never wider than it is
     * tall.
     */
    private float itemAspectRatio, itemScale;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final ItemPagerAdapter adapter = new ItemPagerAdapter();
    /**
     * Recomputed on every measure pass and read later by instantiateItem and
     * ParallaxPageTransformer; both are 0 until the first measure.
     */
    int itemWidth;
    int itemHeight;

    /**
     * Builds carousel pages; the type getViewType returns at create time is the one the view is
     * recycled under when its page is destroyed.
     */
    public interface ViewFactory<T> {
        View createView(T data, int position, View reusedView, ViewGroup parent);

        /**
         * The returned type is the key used both to fetch a reusable view and to file it again
         * when its page is destroyed.
         */
        int getViewType(T data, int position);
    }

    /**
     * Pages that implement this get their size once when they are created, and their pager
     * position on every page transform.
     */
    public interface ItemLayout {
        void setSize(int width, int height);
        void applyScrollOffset(float offset);
    }


    public CarouselView(Context context) {
        super(context);
        init(context, null);
    }

    public CarouselView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * The context must be a FlipboardActivity; the cast throws ClassCastException for any other
     * context.
     */
    private void init(Context context, AttributeSet attrs) {
        activity = (FlipboardActivity) context;
        float aspectRatio = 1;
        float scale = 1;
        int itemSpacing = DisplayUtil.dpToPx(0, context);
        String indicatorStyle = null;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
            // Out-of-range values are pinned, for example an itemAspectRatio of 1.5 becomes 1.
            aspectRatio = Util.clamp(a.getFloat(R.styleable.CarouselView_itemAspectRatio, 1f), 0f, 1f);
            scale = Util.clamp(a.getFloat(R.styleable.CarouselView_itemScale, 1f), 0f, 1f);
            itemSpacing = a.getDimensionPixelSize(R.styleable.CarouselView_itemSpacing, itemSpacing);
            indicatorStyle = a.getString(R.styleable.CarouselView_indicatorStyle);
            a.recycle();
        }

        this.itemAspectRatio = aspectRatio;
        this.itemScale = scale;

        setPadding(0, 0, 0, 0);
        pager = new SyncedViewPager(context);
        pager.setPageMargin(itemSpacing);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The carousel listens to its own pager; the callbacks below pass each event on to
        // pageChangeListener.
        pager.setOnPageChangeListener(this);
        addView(pager);

        // The indicator exists only when indicatorStyle is set, so every later use of
        // pageIndicator checks for null.
        if (!TextUtils.isEmpty(indicatorStyle)) {
            pageIndicator = new PageIndicatorView(context, indicatorStyle, this);
            MarginLayoutParams pageIndicatorParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // This top margin leaves room for a header; bindHeader sets it back to 0 once a real
            // header is added.
            pageIndicatorParams.setMargins(0, this.getResources().getDimensionPixelSize(R.dimen.storyboard_header_space), 0, 0);
            addView(pageIndicator, pageIndicatorParams);
        }

        pager.setPageTransformer(true, new ParallaxPageTransformer());
    }

    /**
     * Sync is switched on for this carousel's pager and off for the given pager, so only one of
     * the pair drives the link.
     */
    public void linkPager(SyncedViewPager viewPager) {
        pager.setViewPager(viewPager);
        pager.setSyncEnabled(true);
        viewPager.setSyncEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int itemAreaHeight = maxHeight;

        measureChildNoMargins(headerView, widthMeasureSpec, heightMeasureSpec);
        measureChildNoMargins(chevronView, widthMeasureSpec, heightMeasureSpec);

        if (pageIndicator != null) {
            measureChildWithMargins(pageIndicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // The item area gives up twice the indicator height. For example, with a height of 600
            // and an indicator of 40, the area is 520; an itemScale of 0.8 gives an itemHeight of
            // 416, and an aspect ratio of 0.75 gives an itemWidth of 312.
            itemAreaHeight = maxHeight - 2 * pageIndicator.getMeasuredHeight();
        }

        itemHeight = (int) (itemScale * itemAreaHeight);
        itemWidth = (int) (itemAspectRatio * itemHeight);

        // The pager itself always takes the full width and full height; only the pages inside it
        // use the smaller item size.
        pager.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // These are the edges of the content area, not padding: left is 0 and right is the view's
        // width.
        int paddingLeft = 0;
        int paddingRight = r - l;
        int paddingTop = 0;

        // The value returned for the header becomes the indicator's top, so the indicator sits
        // under the header; the pager starts at 0 and lies beneath both.
        int paddingBottom = layoutVerticalTop(headerView, paddingTop, paddingLeft, paddingRight, Gravity.CENTER);
        layoutVerticalTop(pageIndicator, paddingBottom, paddingLeft, paddingRight, Gravity.CENTER);
        layoutVerticalTop(pager, paddingTop, paddingLeft, paddingRight, Gravity.CENTER);

        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.item_space_more);
        // The chevron's end edge is inset from the right by item_space_more and centred between t
        // and b.
        layoutHorizontalEnd(chevronView, paddingRight - dimensionPixelSize, t, b, Gravity.CENTER);
    }

    public void setViewAdapter(ViewFactory viewAdapter) {
        this.adapter.setViewFactory(viewAdapter);
        pager.setAdapter(adapter);
        // The pager keeps two pages alive on each side of the current one, so up to five views can
        // be active at once.
        pager.setOffscreenPageLimit(2);
    }

    /**
     * The indicator is reset to the first page, and onPageSelected(0) notifies the listener and
     * restarts the chevron animation.
     */
    public void setItems(List items) {
        this.adapter.setItems2(items);

        if (pageIndicator != null) {
            pageIndicator.setIndicatorCount(adapter.getCount());
            pageIndicator.setScrollPosition(0, 0);
        }

        onPageSelected(0);
    }

    /**
     * Tracks the view and view type of each live page by position, and parks destroyed views in a
     * recycle bin so later pages of the same type can reuse them.
     */
    class ItemPagerAdapter extends PagerAdapter {
        private ViewFactory viewFactory;

        private final List items = new ArrayList();
        private final RecycleBin<Integer> recycledViews = new RecycleBin<Integer>(10, 3);
        private final SparseArray<View> activeViews = new SparseArray<View>();
        /**
         * Records the type each view was created under, so destroyItem files the view correctly
         * even if the items have changed since.
         */
        private final SparseArray<Integer> activeViewTypes = new SparseArray<Integer>();

        void setViewFactory(ViewFactory factory) {
            viewFactory = factory;
        }

        /**
         * The entries are copied into the adapter's own list, so later changes to the caller's
         * list only take effect through another call.
         */
        void setItems2(List data) {
            if (viewFactory == null)
                throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");

            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Takes a parked view of the same type from the bin and passes it to the factory as
         * reusedView. The view the factory returns is both added to the container and used as the
         * page key that isViewFromObject compares.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);
            final int viewType = viewFactory.getViewType(item, position);
            View view = recycledViews.removeFromBin(viewType, View.class);
            View setupView = viewFactory.createView(item, position, view, container);

            if (setupView instanceof ItemLayout)
                ((ItemLayout) setupView).setSize(itemWidth, itemHeight);

            container.addView(setupView);
            activeViews.put(position, setupView);
            activeViewTypes.put(position, viewType);
            return setupView;
        }

        /**
         * The view is filed under the view type recorded when its page was instantiated.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            activeViews.remove(position);
            final Integer viewType = activeViewTypes.get(position);
            activeViewTypes.remove(position);
            recycledViews.addToBin(viewType, view);
        }

        public View getActiveView(int position) {
            return activeViews.get(position);
        }

        public int getActiveViewCount() {
            return activeViews.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    class ParallaxPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (view instanceof ItemLayout) {
                // The width difference goes through integer maths before it is scaled by position.
                // For example, a 1080-wide page with an itemWidth of 312 gives 768 * 2 / 3 = 512,
                // so at position 0.5 the page shifts by -256 px, and at position -1 it shifts by
                // +512.
                view.setTranslationX((view.getWidth() - itemWidth) * 2 / 3 * -position);
                ((ItemLayout) view).applyScrollOffset(position);
            }
        }
    }

    /**
     * The position must have a live page that is a FeedItemView: a missing page gives a
     * NullPointerException and any other view type gives a ClassCastException. A collapsible item
     * counts as video here.
     */
    public boolean isVideoAt(int position) {
        FeedItemView child = (FeedItemView) adapter.getActiveView(position);
        return child.isCollapsible() || child.getItem() != null && child.getItem().isVideo();
    }

    /**
     * Whether the page indicator draws the page in its light colours, which, as for the header,
     * are the colours of a video page.
     */
    public boolean isPageEnabled(int position) {
        return isVideoAt(position);
    }

    /**
     * Does nothing until bindHeader has created the header. The page count shows "position + 1"
     * out of the item count.
     */
    private void updatePageIndicators(int position, float positionOffset) {
        if (headerView == null) {
            return;
        }

        if (pageCountView != null) {
            pageCountView.setText(Format.format(getContext().getString(R.string.page_count_m_of_n_format), position + 1, adapter.getCount()));
        }

        tintView(titleView, position, positionOffset, R.color.white, R.color.text_black);
        tintView(subtitleView, position, positionOffset, R.color.white_70, R.color.gray_medium);
        tintView(pageCountView, position, positionOffset, R.color.white, R.color.brand_red);
        tintView(optOutView, position, positionOffset, R.color.white, R.color.gray_light);

        Drawable background = headerView.getBackground();
        // Once settled, the background is opaque on a video page and transparent otherwise.
        if (positionOffset == 0) {
            int alpha = isVideoAt(position) ? 255 : 0;
            background.mutate().setAlpha(alpha);
        } else {
            boolean currentIsVideo = isVideoAt(position);
            // The alpha follows the drag only when the two pages differ in kind. For example,
            // moving from a non-video page towards a video page at an offset of 0.25 gives alpha
            // 63, and the opposite direction gives 191; between pages of the same kind the alpha
            // is left as it is.
            if (currentIsVideo != isVideoAt(position + 1)) {
                int alpha = (int) (isVideoAt(position + 1) ? positionOffset * 255 : (1 - positionOffset) * 255);
                background.mutate().setAlpha(alpha);
            }
        }
    }

    /**
     * Picks the colour of the current page's kind and, while dragging, blends it towards the next
     * page's colour with positionOffset as the ratio. Only the text colour of an FLTextView or the
     * colour filter of an ImageView is changed; other views are ignored.
     */
    private void tintView(View view, int position, float positionOffset, int videoColorId, int noVideoColorId) {
        if (view == null) {
            return;
        }
        int videoColor = ContextCompat.getColor(getContext(), videoColorId);
        int noVideoColor = ContextCompat.getColor(getContext(), noVideoColorId);
        int cc = isVideoAt(position) ? videoColor : noVideoColor;
        int color;
        if (positionOffset == 0) {
            color = cc;
        } else {
            int nc = isVideoAt(position + 1) ? videoColor : noVideoColor;
            color = DisplayUtil.blendColors(cc, nc, positionOffset);
        }

        if (view instanceof FLTextView) {
            ((FLTextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        }
    }

    /**
     * i is the current page, v the fraction dragged towards page i + 1, and i2 the same offset in
     * pixels. The header is updated first, then the indicator, then the listener.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {
        updatePageIndicators(i, v);

        if (pageIndicator != null) {
            pageIndicator.setScrollPosition(i, v);
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(i, v, i2);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }

        // The chevron runs only on the first page; leaving page 0 stops it and hides it, and
        // coming back starts it again.
        if (chevronView != null) {
            if (position == 0) {
                startChevronAnimation();
            } else {
                chevronView.setAnimation(null);
                chevronView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(i);
        }
    }

    private boolean drawerOpen = false;

    /**
     * Keeps track of whether the drawer is open. Opening it locks the activity's interaction;
     * closing unlocks only if the drawer was open before, so repeated false calls do not unlock
     * again. The argument is returned unchanged.
     */
    @Override
    public boolean test(boolean object) {
        if (object) {
            activity.lockInteraction(false);
        } else if (drawerOpen) {
            activity.unlockInteraction();
        }
        drawerOpen = object;
        return object;
    }

    /**
     * Nothing happens when the item has no title. The header is inflated once and reused, so each
     * later call rewrites the same views.
     */
    public void bindHeader(final Section section, final FeedItem item) {
        String title = item.getTitle();

        if (TextUtils.isEmpty(title)) {
            return;
        }

        String subtitle = null;
        FeedItemRenderHints groupRenderHints = item.getGroupRenderHints();
        if (groupRenderHints != null) {
            subtitle = groupRenderHints.subtitle;
        }

        if (headerView == null) {
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.storyboard_header, this, false);
            addView(headerView);
            if (pageIndicator != null) {
                ((MarginLayoutParams) pageIndicator.getLayoutParams()).topMargin = 0;
            }
        }

        titleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_title);
        subtitleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_subtitle);
        optOutView = (ImageView) headerView.findViewById(R.id.storyboard_carousel_header_opt_out);
        pageCountView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_page);

        titleView.setText(title);
        // The count is the number of items at the time of this call, so setItems should run first.
        pageCountView.setText(Format.format(getContext().getString(R.string.page_count_m_of_n_format), 1, adapter.getCount()));

        RelativeLayout.LayoutParams pageCountLayoutParams = (RelativeLayout.LayoutParams) pageCountView.getLayoutParams();
        int titleRule;
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(View.GONE);
            titleRule = R.id.storyboard_carousel_title;
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            titleRule = R.id.storyboard_carousel_subtitle;
        }

        final FeedSectionLink optOutLink = item.getOptOutSectionLink();
        int alignRule;
        if (optOutLink != null) {
            optOutView.setVisibility(View.VISIBLE);
            optOutView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardActions.hideFranchise((FlipboardActivity) getContext(), section, item, optOutLink, titleView.getText().toString());
                }
            });

            alignRule = R.id.storyboard_carousel_header_opt_out;
        } else {
            optOutView.setVisibility(View.GONE);

            alignRule = R.id.storyboard_carousel_right_spacer;
        }
        // The page count lines up with the bottom of the last visible text line, and sits before
        // the opt-out icon or, when there is none, before the right spacer.
        pageCountLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleRule);
        pageCountLayoutParams.addRule(RelativeLayout.START_OF, alignRule);
    }

    /**
     * Uses measured heights, so both parts count as 0 before the first measure. The float spacing
     * is cut down to a whole number by the compound +=; for example, 120 + 40 + 16.5 gives 176.
     */
    public int getHeaderHeight() {
        int headerHeight = headerView != null ? headerView.getMeasuredHeight() : 0;
        headerHeight += pageIndicator != null ? pageIndicator.getMeasuredHeight() : 0;
        headerHeight += getContext().getResources().getDimension(R.dimen.storyboard_header_space);

        return headerHeight;
    }

    /**
     * Each call creates and adds a new chevron view and starts it moving right away.
     */
    public void showChevron() {
        chevronView = new ImageView(getContext());
        chevronView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron, null));
        chevronView.setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(chevronView);

        startChevronAnimation();
    }

    private void startChevronAnimation() {
        chevronView.setVisibility(View.VISIBLE);

        // The chevron drifts from 3 % of the parent's width to the left back to its place, 600 ms
        // each way, repeating forever at a steady speed.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -3f / 100,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f);
        anim.setDuration(600);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new LinearInterpolator());

        chevronView.setAnimation(anim);
    }

    public void clearHeaderBackground() {
        if (headerView != null) {
            // Later alpha changes act on this transparent drawable, so the header stays
            // see-through even on video pages.
            headerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Returns null for a position whose page is not currently created.
     */
    public View getViewAt(int position) {
        return adapter.getActiveView(position);
    }

    public int getViewCount() {
        return adapter.getActiveViewCount();
    }

    /**
     * Setting the adapter again makes the pager rebuild its pages from scratch; otherwise the
     * pager is only told that the data changed.
     */
    public void resetAdapter(boolean successorHasEnoughItemsToFillPager) {
        if (successorHasEnoughItemsToFillPager) {
            pager.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }
}
