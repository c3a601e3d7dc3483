/*
 * Horizontally scrolling tab bar bound to a ViewPager through a TabProvider. setViewPager builds
 * one icon or text view per page inside a TabStrip and installs an internal page listener. As
 * pages scroll, that listener moves the strip's indicator, scrolls this view so the current tab
 * stays near the left edge, and forwards the events to an optional PageChangeForwarder. Tapping a
 * tab switches pages, or reports a re-selection when that tab is already current. The color and
 * font fields are read only in the constructor, and textSize only while tabs are built.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.gui.SplitColorTextView;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtils;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your xml layout:
 * <pre>
 * <flipboard.gui.tabs.SlidingTabLayout
 * android:id="@+id/sliding_tabs"
 * android:layout_width="match_parent"
 * android:layout_height="wrap_content" /></pre>
 * Then in your {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(int, ViewPager, TabProvider)} providing it your ViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Holds the tab views and draws the indicator; it is this scroll view's only child.
     */
    final TabStrip tabStrip;
    /**
     * Read once in the constructor, before any caller can set it, so the strip always starts with
     * it false.
     */
    public boolean indicatorEnabled;
    ViewPager viewPager;
    PageChangeForwarder pageChangeListener;

    // 0: icon tabs, 1: text tabs
    private int tabMode = 1;
    public String fontName = "normal";
    /**
     * Left margin kept before a scrolled-to tab: 24dp in pixels, e.g. 48 px at density 2.
     */
    private int scrollOffset;
    private Typeface typeface = Typeface.DEFAULT_BOLD;
    /**
     * -1 means the 12sp default; any other value is a size in pixels.
     */
    public int textSize = -1;
    /**
     * These initializers run after the HorizontalScrollView constructor returns, so getContext()
     * already gives the context.
     */
    public int indicatorColor =
            ContextCompat.getColor(getContext(), Resources2.ColorRes.brand_red);
    public int dividerColor =
            ContextCompat.getColor(getContext(), Resources2.ColorRes.nav_gray);
    public int selectedIndicatorColor =
            ContextCompat.getColor(getContext(), Resources2.ColorRes.brand_red);
    TabProvider tabProvider;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new TabStrip(context);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        // Match-parent sizing plus setFillViewport lets the strip span the full width when its
        // tabs are narrower than the view.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // fontName still holds "normal" here, so construction always loads that font.
        typeface = FlipboardManager.getInstance().getTypeface(fontName);
        tabStrip.setSelectedColor(indicatorColor);
        tabStrip.setUnselectedColor(dividerColor);
        tabStrip.setDividerVisible(indicatorEnabled);
        setSelectedIndicatorColors(selectedIndicatorColor);
    }

    /**
     * Set the colors for the selected tab indicator; tabs cycle through them by position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link SlidingTabLayout.PageChangeForwarder} that will receive callbacks when the user selects
     * a tab.
     */
    public void setOnPageChangeListener(PageChangeForwarder listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Rebuilds the tabs for a pager: tabMode 0 makes icon tabs and 1 makes text tabs. The pager's
     * change listener is replaced by the internal one, which forwards to pageChangeListener. A
     * null pager only removes the old tab views.
     */
    public void setViewPager(int tabMode, ViewPager viewPager, TabProvider tabProvider) {
        tabStrip.removeAllViews();

        this.tabMode = tabMode;
        this.viewPager = viewPager;
        this.tabProvider = tabProvider;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalPageChangeListener());
            populateTabs();
        }
    }

    private ImageView createIconTab(Context context) {
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(Resources2.DrawableRes.rich_item_grey_selector);
        return imageView;
    }

    private SplitColorTextView createTextTab(Context context) {
        final SplitColorTextView textView = new SplitColorTextView(context);
        textView.setGravity(Gravity.CENTER);
        if (textSize == -1) {
            textView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            textView.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setTypeface(typeface);
        textView.setTextColor(ContextCompat.getColor(getContext(),
                Resources2.ColorRes.text_black));
        textView.setBackgroundResource(Resources2.DrawableRes.rich_item_grey_selector);
        textView.setLines(1);
        textView.setAllCaps(true);
        // Wrap-content width lets the strip's onMeasure widen tabs that are narrower than an equal
        // share.
        int textWidth = LayoutParams.WRAP_CONTENT;
        textView.setLayoutParams(new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        int padding = getResources().getDimensionPixelSize(Resources2.Dimen.item_space_mini);
        textView.setPadding(padding, 0, padding, 0);
        return textView;
    }

    /**
     * Creates one tab per provider page, in order, so child index i in the strip is page i. The
     * strip's icon or text list and its notification counts are filled at the same indices, and
     * the strip relies on that when drawing.
     */
    private void populateTabs() {
        View tabView = null;

        TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < tabProvider.getCount(); i++) {
            if (this.tabMode == 0) {
                tabView = createIconTab(getContext());
                ((ImageView) tabView).setImageResource(tabProvider.getIcon(i));
                ((ImageView) tabView).setColorFilter(ColorUtils.colorFilterFromResource(getContext(),
                        Resources2.ColorRes.nav_gray));
                tabStrip.iconTabs.add((ImageView) tabView);

            } else if (this.tabMode == 1) {
                tabView = createTextTab(getContext());
                ((SplitColorTextView) tabView).setText(tabProvider.getPageTitle(i));
                tabStrip.textTabs.add((SplitColorTextView) tabView);
            }

            tabView.setOnClickListener(tabClickListener);
            // Icon tabs also get the page title here, which gives them an accessible description.
            tabView.setContentDescription(tabProvider.getPageTitle(i));

            tabStrip.addView(tabView);
            tabStrip.notificationCounts.put(i, tabProvider.getNotificationCount(i));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Scrolls the current page's tab into view on attach, with no partial offset.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * A page change listener which is also notified when the selected tab is re-selected.
     */
    public static class PageChangeForwarder extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Called when a tab which is already selected is re-selected by the user.
         * @param position Position of the re-selected tab.
         */
        public void onTabReselected(int position) {
        }
    }

    /**
     * Finds the tapped view's index by identity among the strip's children, which matches the page
     * index. A tap on another tab changes page; a tap on the current tab only notifies the
     * forwarder.
     */
    class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    } else if (pageChangeListener != null) {
                        pageChangeListener.onTabReselected(i);
                    }
                    return;
                }
            }
        }
    }

    class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Latest pager scroll state, used by onPageSelected to tell a selection made while idle
         * from one made mid-scroll.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Ignores positions that have no matching tab, including when no tabs exist.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.updatePosition(position, positionOffset);

            View selectedChild = tabStrip.getChildAt(position);
            // The scroll follows the swipe by the same fraction of the current tab's width: offset
            // 0.5 on a 120 px tab adds 60 px.
            int extraOffset = selectedChild != null
                    ? (int) (positionOffset * selectedChild.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator and the
            // scroll. Only a selection made while idle gets an explicit update here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.updatePosition(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }

            // Refreshes the selected tab's dot count from the provider; the strip redraws only if
            // the count changed.
            tabStrip.setNotificationCount(position, tabProvider.getNotificationCount(position));
        }

    }

    /**
     * Scrolls so the tab's left edge plus positionOffset lands scrollOffset pixels from this
     * view's left edge. The first tab at rest aligns flush instead. For example, tab left 300,
     * offset 0 and scrollOffset 48 scroll to 252. HorizontalScrollView clamps the result to the
     * scrollable range.
     */
    void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= scrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

}
