/*
 * Draws one carousel tile for a magazine item: a border area holding the title, byline and
 * optional promoted label, with the description and follow button stacked beneath it. setSize,
 * from CarouselView.ItemLayout, stores the page size, and onMeasure uses it for the border and
 * text widths, so it must come before measuring. setItem fills the text views and sets up the
 * follow button each time a tile is bound or recycled. applyScrollOffset fades the lower views as
 * the tile moves off centre. onLayout centres the whole stack vertically.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public class PaginatedMagazineTile extends MarginViewGroup implements CarouselView.ItemLayout {
    private int itemSpace;
    /**
     * Intrinsic height of the follow_check drawable; onLayout reserves this much room under the
     * follow button.
     */
    private int checkHeight;
    private FLTextView titleView;
    private FLTextView subTitleView;
    private View whiteBorder;
    private FLTextView descriptionView;
    public FollowButton followButton;
    private FLTextView promotedLabel;
    /**
     * Both stay 0 until setSize runs; the white border is measured at exactly this size.
     */
    private int pageWidth;
    private int pageHeight;

    public PaginatedMagazineTile(Context context) {
        super(context);
    }

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaginatedMagazineTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.title);
        subTitleView = (FLTextView) findViewById(R.id.sub_title);
        promotedLabel = (FLTextView) findViewById(R.id.promoted_label);
        whiteBorder = findViewById(R.id.white_border);
        descriptionView = (FLTextView) findViewById(R.id.description);
        followButton = (FollowButton) findViewById(R.id.follow_button);

        itemSpace = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        checkHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_check, null).getIntrinsicHeight();
    }

    @Override
    public void setSize(int width, int height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    @Override
    public void applyScrollOffset(float offset) {
        // Offset 0 gives alpha 1 for the follow button and 0.75 for the description. Offset 0.5
        // gives 0.5 and 0.25, and the description's value reaches 0 at |offset| 0.75.
        float value = 1 - Math.abs(offset);
        if (descriptionView != null) {
            descriptionView.setAlpha(value - 0.25f);
        }
        if (followButton != null) {
            followButton.setAlpha(value);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int tileBorderWidth = pageWidth;
        final int tileBorderHeight = pageHeight;
        whiteBorder.measure(MeasureSpec.makeMeasureSpec(tileBorderWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tileBorderHeight, MeasureSpec.EXACTLY));

        // Text may be at most the border width less itemSpace on each side; e.g. border 300,
        // itemSpace 10 gives 280.
        int maxWidth = tileBorderWidth - (itemSpace * 2);
        int widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        // An unspecified height lets each text view take its natural height.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        titleView.measure(widthSpec, heightSpec);
        if (promotedLabel != null && promotedLabel.getVisibility() != View.GONE) {
            promotedLabel.measure(widthSpec, heightSpec);
        }
        subTitleView.measure(widthSpec, heightSpec);

        // The height left below the border, less the follow button, becomes the description's
        // maximum height.
        int usableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - tileBorderHeight;
        if (followButton != null) {
            // A spec of 0 is mode UNSPECIFIED with size 0, so the follow button takes its natural
            // size in both directions.
            followButton.measure(0, 0);
            usableHeight -= followButton.getMeasuredHeight();
        }
        if (descriptionView != null) {
            // The description may be wider than the border: border width plus itemSpace on each
            // side.
            descriptionView.measure(MeasureSpec.makeMeasureSpec(tileBorderWidth + itemSpace * 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST));
        }
        // The tile always takes the full spec sizes, whatever its children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = (r - l) - getPaddingRight();
        int top = getPaddingTop();
        int bottom = (b - t) - getPaddingBottom();

        int availableHeight = (bottom - top) - getHeightWithMargins(whiteBorder);
        if (followButton != null) {
            // Leave room for the follow button's check icon.
            availableHeight -= checkHeight;
        }
        if (descriptionView != null) {
            MarginLayoutParams params = (MarginLayoutParams) descriptionView.getLayoutParams();
            availableHeight -= descriptionView.getLineHeight() * 3
                    + params.topMargin + params.bottomMargin;
        }
        int y = top + (availableHeight / 2);
        // tile_bottom marks where the border's laid-out height ends; the description starts there.
        int tile_bottom = y + layoutVerticalTop(whiteBorder, y, left, right, Gravity.CENTER_HORIZONTAL);

        // The title and subtitle are drawn over the border, starting itemSpace below its top.
        int textY = y + itemSpace;
        textY += layoutVerticalTop(titleView, textY, left, right, Gravity.CENTER_HORIZONTAL);
        layoutVerticalTop(subTitleView, textY, left, right, Gravity.CENTER_HORIZONTAL);
        if (promotedLabel != null && promotedLabel.getVisibility() != View.GONE) {
            // The promoted label's bottom sits itemSpace above the border's bottom edge.
            int mY = y + whiteBorder.getMeasuredHeight();
            mY -= itemSpace;

            layoutVerticalBottom(promotedLabel, mY, left, right, Gravity.CENTER_HORIZONTAL);
        }

        y = tile_bottom;
        y += layoutVerticalTop(descriptionView, y, left, right, Gravity.CENTER_HORIZONTAL);

        layoutVerticalTop(followButton, y, left, right, Gravity.CENTER_HORIZONTAL);
    }

    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());

        // The byline stays empty without an author name, which also clears stale text on a
        // recycled tile.
        String byLine = "";
        if (item.getAuthorDisplayName() != null && !item.getAuthorDisplayName().isEmpty()) {
            String byLineFormat = getResources().getString(R.string.toc_magazine_byline);
            byLine = String.format(byLineFormat, item.getAuthorDisplayName());
        }
        subTitleView.setText(byLine);

        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }

        if (followButton != null) {
            // The follow button gets a new Section built from the item on every bind.
            followButton.setSection(new Section(item));
            followButton.setInverted(true);
            followButton.setButtonGravity(true);
            followButton.setFrom("pagebox");
        }

        // The label shows the reason text if it is non-empty, otherwise sponsored_title.
        // Unsponsored items set it to GONE, which makes onMeasure and onLayout skip it.
        if (promotedLabel != null) {
            if (item.getSponsored()) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    promotedLabel.setText(item.getReason().getText());
                } else {
                    promotedLabel.setText(getResources().getString(R.string.sponsored_title));
                }
                promotedLabel.setVisibility(View.VISIBLE);
            } else {
                promotedLabel.setVisibility(View.GONE);
            }
        }
    }
}
