/*
 * Status-update card that sizes its text to the space left after the action bar is measured. It
 * then lays out an optional quotation image, the status text and the bottom-anchored action bar.
 * bindItem must run before measuring, because onMeasure reads the bound item's original plain
 * text. setTopOffset shifts the usable area down by that many pixels in both measuring and layout.
 * onMeasure also decides whether the quotation image and the action bar's comment box decoration
 * fit, and onLayout uses that visibility to choose between stacking the text under the quote and
 * centering it.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Log;
import flipboard.util.LinkTextUtils;

public class StatusItemView extends MarginViewGroup implements FeedItemView {
    private FLTextView statusText;
    private ItemActionBar actionBar;
    private int topOffset = 0;
    private FeedItem item;
    private ImageView quotationImage;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets children draw into the padding area instead of being clipped at it.
        setClipToPadding(false);
    }


    @Override
    protected void onFinishInflate() {
        // The context must be an Activity, because this view is registered for that Activity's
        // context menu.
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        statusText = (FLTextView) findViewById(R.id.status_text);


        actionBar = (ItemActionBar) findViewById(R.id.status_item_item_action_bar);
        quotationImage = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int decoratedWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The height also subtracts topOffset, matching the top shift applied in onLayout.
        int decoratedHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();

        // The action bar is measured first at full width so that its height can be reserved before
        // the text is sized.
        actionBar.measure(
                MeasureSpec.makeMeasureSpec(decoratedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(decoratedHeight, MeasureSpec.AT_MOST));
        // The decoration is turned on at every pass and only switched off at the end if it does
        // not fit.
        actionBar.setShowCommentBoxDecoration(true);

        // Clamped at 0, so a tall action bar cannot leave negative space for the text.
        int usedVerticalSpace = Math.max(decoratedHeight - actionBar.getMeasuredHeight(), 0);

        float density = getResources().getDisplayMetrics().density;
        // Despite its name, this is the content width in dp; for example, 720 px at density 2
        // gives 360.
        float standardAspectRatio = decoratedWidth / density;
        // Available text area in dp²: with 1000 px left at density 2, 500 × 360 = 180000.
        float availableArea = (usedVerticalSpace / density) * standardAspectRatio;

        String text = item.findOriginal().getPlainText();
        int estimatedNeededAreaLarge = 0;
        int estimatedNeededAreaNormal = 0;
        // With null text both estimates stay 0, so the choice rests only on the area threshold.
        if (text != null) {
            int largeTextSize = (int) (FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int normalTextSize = (int) (FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);


            float avgCharWidth = 0.8f;
            float avgCharHeight = 1.0f;

            // Rough estimate that treats glyphs as 0.8 of the text size wide: a 24 dp size over
            // 360 dp gives (int) 18.75 = 18 chars per row, so 100 chars need ceil(100 / 18) = 6
            // rows.
            int numCharsPerRow = (int) (standardAspectRatio / largeTextSize / avgCharWidth);
            int numberOfRows = (int) Math.ceil(text.length() / (float) numCharsPerRow);
            float rowHeight = largeTextSize * avgCharHeight;
            float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
            // The area is width × rows × row height, scaled by scaledDensity / density to follow
            // the user's font scale. With equal densities the example gives 360 × 6 × 24 = 51840.
            estimatedNeededAreaLarge = (int) (standardAspectRatio * numberOfRows * rowHeight * scaledDensity / density);


            numCharsPerRow = (int) (standardAspectRatio / normalTextSize / avgCharWidth);
            numberOfRows = (int) Math.ceil(text.length() / (float) numCharsPerRow);
            rowHeight = normalTextSize * avgCharHeight;
            estimatedNeededAreaNormal = (int) (standardAspectRatio * numberOfRows * rowHeight * scaledDensity / density);
        }

        // Large text needs both room for its estimate and more than 160000 dp² overall, so small
        // cards never use it even for short text; the example's 180000 passes both tests. Normal
        // text only needs its estimate to fit, and small text is chosen without any check.
        if (availableArea >= estimatedNeededAreaLarge && availableArea > 320 * 500) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (availableArea >= estimatedNeededAreaNormal) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        Paint.FontMetrics fm = statusText.getPaint().getFontMetrics();

        // Caps the line count to what fits at the chosen size: with a 60 px line box, multiplier 1
        // and no extra spacing, 1000 px allows 16 lines.
        int maxLines = (int) Math.floor(usedVerticalSpace / ((fm.bottom - fm.top) * statusText.getLineSpacingMultiplier() + statusText.getLineSpacingExtra()));
        statusText.setMaxLines(maxLines);


        // Measured AT_MOST the text space so the text wraps within it; whatever is left goes to
        // the quote and the decoration.
        measureChildNoMargins(statusText, widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(usedVerticalSpace, MeasureSpec.AT_MOST));


        int remainingVerticalSpace = usedVerticalSpace - getHeightWithMargins(statusText);

        // Reset to visible at every pass, so a quote hidden by an earlier, tighter measure can
        // show again.
        quotationImage.setVisibility(View.VISIBLE);
        measureChildNoMargins(quotationImage, widthMeasureSpec, heightMeasureSpec);
        // If the quote plus the comment box decoration is taller than the space the text left,
        // both are dropped together.
        if (getHeightWithMargins(quotationImage) + getHeightWithMargins(actionBar.getCommentBoxDecorationView()) > remainingVerticalSpace) {
            quotationImage.setVisibility(View.GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }

    }

    private void setTextSizes(int selectedTextSize) {
        statusText.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int bottom = b - t;

        int bottomToLayout = bottom - getPaddingBottom();
        int topToLayout = getPaddingTop() + topOffset;

        int statusTop;
        // The visibility decided in onMeasure picks the arrangement.
        if (quotationImage.getVisibility() != View.GONE) {
            int quoteTop = topToLayout;
            layoutVerticalTop(quotationImage, quoteTop, left, right, Gravity.START);
            statusTop = quoteTop + getHeightWithMargins(quotationImage);
        } else {
            int verticalSpace = (b - t);
            int heightOfContent = getHeightWithMargins(statusText) + getHeightWithMargins(actionBar);
            // Without the quote, the text and action bar are centered in the full height, ignoring
            // padding and topOffset; a height of 1000 with 600 of content puts the text at 200.
            statusTop = (verticalSpace - heightOfContent) / 2;// top of status view

        }
        layoutVerticalTop(statusText, statusTop, left, right, Gravity.START);

        // The action bar stays pinned to the bottom padding edge wherever the text lands.
        layoutVerticalBottom(actionBar, bottomToLayout, left, right, Gravity.CENTER_HORIZONTAL);

    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        // The item is stored before the status check, so getItem returns it and onMeasure reads it
        // even when binding stops early.
        this.item = item;
        if (!item.isStatus()) {
            Log.MAIN.warn("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }
        setTag(item);
        FeedItem fullItem = item.findOriginal();
        String text = fullItem.getPlainText();
        // Empty text falls back to the original item's first URL, so the card still shows
        // something.
        if (TextUtils.isEmpty(text) && fullItem.getUrls() != null && !fullItem.getUrls().isEmpty()) {
            text = fullItem.getUrls().get(0);
        }
        statusText.setText(LinkTextUtils.linkifyString(text, fullItem.getSectionLinks(), section, item.getFlintAd(), "layout", android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray_dark), FlipboardManager.getInstance().getBoldSerif()));

        actionBar.bind(section, item);


    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    public View getActionView(int index) {
        // Only index 0 maps to an action bar view; any other index yields null, which
        // setActionClickListener then skips.
        switch (index) {
            case 0:
                return actionBar.getActionView(index);
            default:
                return null;
        }
    }

    @Override
    public void setActionClickListener(int actionIndex, OnClickListener clickListener) {
        View actionView = getActionView(actionIndex);
        if (actionView != null) {
            actionView.setOnClickListener(clickListener);
        }

    }

    @Override
    public boolean setTopOffset(int topOffset) {
        // Only stored, with no new layout requested, so the offset takes effect at the next
        // measure and layout. Returning true reports that the offset is honored.
        this.topOffset = topOffset;
        return true;
    }
}
