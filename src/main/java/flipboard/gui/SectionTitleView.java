/*
 * Measures and lays out a section header in one row, made of either a text title or a title image,
 * followed by a drop arrow. onMeasure sizes the arrow first and gives the title whatever width is
 * left. A text title that is too wide has its font scaled down to fit, but never below a minimum
 * size taken from resources. onLayout centres each child vertically; in left-to-right layouts the
 * arrow follows the title, and in right-to-left layouts the title is aligned to the right padding
 * edge.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.resources.Resources2;
import flipboard.util.ShareHelper;

/**
 * Lays out a section title (text or image) followed by a drop arrow.
 */
public class SectionTitleView extends ViewGroup {


    private View titleView;
    private View titleImageView;
    private View dropArrowView;

    /**
     * Lower bound in pixels for the font size when a long title is shrunk.
     */
    private final int minTitleSize;

    public SectionTitleView(Context context) {
        this(context, null);
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minTitleSize = getResources().getDimensionPixelSize(Resources2.Dimen.header_title_minimum);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(Resources2.Id.header_title);
        titleImageView = findViewById(Resources2.Id.header_title_image);
        dropArrowView = findViewById(Resources2.Id.header_drop_arrow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Vertical padding is removed, but it is not added back into the measured height below.
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        int measuredWidth;
        int measuredHeight;
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, availableHeight), MeasureSpec.AT_MOST);
        if (dropArrowView.getVisibility() != GONE) {
            // The height spec is used for both dimensions, so the arrow is limited to a square of
            // the available height; when it is GONE, the sizes from its last measure are still
            // used below.
            dropArrowView.measure(childHeightSpec, childHeightSpec);
        }

        measuredHeight = dropArrowView.getMeasuredHeight();
        measuredWidth = getPaddingLeft() + getPaddingRight() + dropArrowView.getMeasuredWidth();

        int maxTitleSize = availableWidth - measuredWidth;
        // A title that is INVISIBLE, and not only one that is GONE, makes the title image the one
        // that is measured.
        if (titleView.getVisibility() == View.VISIBLE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            boolean titleIsTooLarge = titleView.getMeasuredWidth() > maxTitleSize;
            if (titleIsTooLarge) {
                FLTextView2 title = (FLTextView2) titleView;
                // Shrinks the font in proportion to the overflow, e.g. 40px text measuring 400px
                // wide against a limit of 300px becomes 30px, and is raised to minTitleSize if
                // that is smaller; the title has to be an FLTextView2 for this cast.
                int titleSize = (int)((double) title.getTextSize() * maxTitleSize / (double)titleView.getMeasuredWidth());
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(titleSize, minTitleSize));
                titleView.measure(MeasureSpec.makeMeasureSpec(maxTitleSize, MeasureSpec.AT_MOST), childHeightSpec);
            }

            measuredWidth += titleView.getMeasuredWidth();
        } else {
            // The image is limited to the width left over and to the arrow's height.
            titleImageView.measure(MeasureSpec.makeMeasureSpec(maxTitleSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dropArrowView.getMeasuredHeight(), MeasureSpec.AT_MOST));
            measuredWidth += titleImageView.getMeasuredWidth();
        }

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredWidth = availableWidth;
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            // Under EXACTLY, the height is the spec size minus vertical padding, not the full spec
            // size.
            measuredHeight = availableHeight;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int startX = getPaddingLeft();
        int endX = r - l - getPaddingRight();
        int h = b - t;

        int childTop;
        int childLeft;
        int childRight;

        if (titleView.getVisibility() == View.VISIBLE) {

            // Centred in the full height; the top and bottom padding are not applied.
            childTop = (h - titleView.getMeasuredHeight()) / 2;

            // In right-to-left layouts startX is not advanced, so the arrow ends up at the left
            // padding edge, on the far side from the title.
            if (ShareHelper.isRtlLayoutActive()) {
                childRight = endX;
                childLeft = endX - titleView.getMeasuredWidth();
                titleView.layout(childLeft, childTop, childRight, childTop + titleView.getMeasuredHeight());
            } else {
                titleView.layout(startX, childTop, startX + titleView.getMeasuredWidth(),
                        childTop + titleView.getMeasuredHeight());
                startX += titleView.getMeasuredWidth();
            }
        } else {
            // Image title
            childTop = (h - titleImageView.getMeasuredHeight()) / 2;
            if (ShareHelper.isRtlLayoutActive()) {
                childRight = endX;
                childLeft = endX - titleImageView.getMeasuredWidth();
                titleImageView.layout(childLeft, childTop, childRight, childTop + titleImageView.getMeasuredHeight());
            } else {
                titleImageView.layout(startX, childTop, startX + titleImageView.getMeasuredWidth(),
                        childTop + titleImageView.getMeasuredHeight());
                startX += titleImageView.getMeasuredWidth();
            }
        }

        if (dropArrowView.getVisibility() != GONE) {
            // Layout the drop arrow. Fit into the remaining space
            childTop = (h - dropArrowView.getMeasuredHeight()) / 2;
            dropArrowView.layout(startX, childTop, startX + dropArrowView.getMeasuredWidth(),
                    childTop + dropArrowView.getMeasuredHeight());
        }
    }

}
