/*
 * Row of tab views that paints the tab bar's decorations: a thin bottom line, a selection bar that
 * slides between tabs as the page offset changes, notification dots, and split-color text
 * highlights. SlidingTabLayout fills its tab lists and counts by page index and calls
 * updatePosition while pages scroll. Each call stores the position and offset and invalidates, and
 * onDraw derives the bar's bounds and color from them. onMeasure widens tabs narrower than an
 * equal share so the row fills the width.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.gui.SplitColorTextView;
import flipboard.resources.Resources2;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

class TabStrip extends LinearLayout {
    /**
     * 2dp bottom line, drawn in the theme foreground color at alpha 11 of 255.
     */
    private final int dividerHeight;
    private final Paint dividerPaint;

    private final int notificationRadius;
    private final Paint notificationPaint;

    private final int indicatorHeight;
    private final Paint indicatorPaint;
    private final IndicatorColors indicatorColors;

    /**
     * Filled by SlidingTabLayout in page order. It stays empty in text mode, which makes
     * updatePosition skip tinting.
     */
    public final List<ImageView> iconTabs = new ArrayList<ImageView>(5);
    public ArrayList<SplitColorTextView> textTabs = new ArrayList<SplitColorTextView>();
    /**
     * Dot counts keyed by page index; a positive count draws a dot over that icon tab.
     */
    public final SparseIntArray notificationCounts = new SparseIntArray(5);

    /**
     * selectedPosition is the page a scroll starts from, and positionOffset is the fraction (0 to
     * 1) toward the next page. lastSelectedIndex is the icon tab currently tinted, or -1 before
     * any.
     */
    private int selectedPosition;
    private int lastSelectedIndex = -1;
    private float positionOffset;

    private int selectedColor;
    private int unselectedColor;
    private ColorFilter unselectedFilter;
    private ColorFilter selectedFilter;
    private boolean dividerVisible;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);

        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        final int defaultForegroundColor = withAlpha(themeForegroundColor, (byte) 11);

        final int tabIndicatorColor =
                ContextCompat.getColor(context, Resources2.ColorRes.brand_red);
        selectedColor = tabIndicatorColor;
        unselectedColor = ContextCompat.getColor(context, Resources2.ColorRes.nav_gray);
        unselectedFilter = ColorUtils.colorFilterFromResource(context, Resources2.ColorRes.nav_gray);
        selectedFilter = ColorUtils.colorFilter(selectedColor);
        indicatorColors = new IndicatorColors();
        indicatorColors.setColors(tabIndicatorColor);

        dividerHeight = (int) (2 * density);
        dividerPaint = new Paint();
        dividerPaint.setColor(defaultForegroundColor);

        indicatorHeight = getResources().getDimensionPixelSize(
                Resources2.Dimen.tab_strip_selected_indicator_height);
        indicatorPaint = new Paint();

        notificationRadius = (int) (3 * density);
        notificationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        notificationPaint.setColor(tabIndicatorColor);
    }

    void setSelectedIndicatorColors(int... colors) {
        indicatorColors.setColors(colors);
        invalidate();
    }

    void updatePosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        // Rounds to the nearest tab: position 1 with offset 0.6 gives (int) 2.1 = 2, and offset
        // 0.4 gives 1, so the tint switches halfway through a swipe.
        int newSelectedIndex = (int) (position + positionOffset + 0.5f);
        // Retints only when the nearest tab changes, moving the selected filter from the old tab
        // to the new one.
        if (!iconTabs.isEmpty() && newSelectedIndex != lastSelectedIndex) {
            if (lastSelectedIndex != -1) {
                iconTabs.get(lastSelectedIndex).setColorFilter(unselectedFilter);
            }
            iconTabs.get(newSelectedIndex).setColorFilter(selectedFilter);
            lastSelectedIndex = newSelectedIndex;
        }
        invalidate();
    }

    void setNotificationCount(int position, int notificationCount) {
        // Skips the redraw when the count is unchanged; a position never stored reads as 0.
        if (notificationCounts.get(position) != notificationCount) {
            notificationCounts.put(position, notificationCount);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // make sure we don't have any tabs that are narrower than 1/count
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 600 with tabs measuring 100, 300 and 150 gives a share of 200. The 100
        // and 150 tabs are narrow, leftover is 600 - 300 = 300, and the total of 550 is below 600.
        // So each narrow tab is remeasured at 150 and the row fills 600.
        int allowedViewCount = getChildCount();
        if (allowedViewCount > 0) {
            int tabWidth = viewWidth / allowedViewCount;
            int leftoverWidth = viewWidth;
            int actualWidth = 0;
            for (int i = 0; i < allowedViewCount; i++) {
                View v = getChildAt(i);
                if (v.getMeasuredWidth() < tabWidth) {
                    narrowTabs.add(v);
                } else {
                    leftoverWidth -= v.getMeasuredWidth();
                }
                actualWidth += v.getMeasuredWidth();
            }
            if (actualWidth < viewWidth && !narrowTabs.isEmpty()) {
                int newWidth = leftoverWidth / narrowTabs.size();
                for (View v : narrowTabs) {
                    v.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            // narrowTabs is a reused field, cleared on each pass so it starts empty next time.
            narrowTabs.clear();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // Thin grey line at bottom
        if (!dividerVisible) {
            // The bottom line is drawn only while dividerVisible is false.
            canvas.drawRect(0, height - dividerHeight, getWidth(), height, dividerPaint);
        }

        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            int color = indicatorColors.getIndicatorColor(selectedPosition);

            // While the pager is partway toward a next tab, the bar's color and bounds are blended
            // by positionOffset. Colors blend only when the two tabs' cycled colors differ.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = indicatorColors.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = DisplayUtil.interpolateColor(color, nextColor, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear blend: offset 0.25 with left edges 0 and 200 gives 50.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);

            // Draw red notification circle
            for (int i = 0; i < notificationCounts.size(); i++) {
                if (notificationCounts.get(i) > 0) {
                    View tab = iconTabs.get(i);
                    float x = tab.getRight() - tab.getWidth() * 0.3f;
                    float y = tab.getTop() + tab.getHeight() * 0.3f;
                    canvas.drawCircle(x, y, notificationRadius, notificationPaint);
                }
            }

            // Each text tab receives both colors and the bar's left and right edges relative to
            // its own left edge; e.g. a bar from 100 to 220 over a tab at left 80 gives 20 and
            // 140.
            for (SplitColorTextView v : textTabs) {
                // moreLeft is the x coordinates, relative to the TextView the leftmost moved left, negative if it's x coordinate is greater than that of the left edge of the TextView
                int moreLeft = left - v.getLeft();
                int moreRight = right - v.getLeft();

                v.setHighlight(unselectedColor, selectedColor, moreLeft, moreRight);
            }
        }

    }

    /**
     * Also rebuilds the filter used to tint unselected icon tabs. Tabs already tinted keep their
     * old filter until they are retinted.
     */
    public void setUnselectedColor(int color) {
        unselectedColor = color;
        unselectedFilter = ColorUtils.colorFilter(color);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        selectedFilter = ColorUtils.colorFilter(color);
    }

    public void setDividerVisible(boolean visible) {
        dividerVisible = visible;
    }

    /**
     * Replaces the color's alpha and keeps its RGB; alpha 11 makes the line nearly transparent.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Fixed left-to-right, so child left and right edges increase with index, which the bar and
     * scroll math rely on.
     */
    @Override
    public int getLayoutDirection() {
        return LAYOUT_DIRECTION_LTR;
    }

    /**
     * Cycles through the colors by position: with two colors, position 3 uses colors[1].
     */
    static class IndicatorColors {
        private int[] colors;

        public final int getIndicatorColor(int position) {
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

    private final List<View> narrowTabs = new ArrayList<View>(5);
}
