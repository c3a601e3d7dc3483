/*
 * Lays out a numbered post: its number, then its title with the excerpt below. setNumber must be
 * called before bindItem, because bindItem writes the number's text. onMeasure chooses the
 * arrangement from the device type and stores it for onLayout. On tablets the number goes left of
 * the text; on phones it goes above. The text views then share the space that remains.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Displays a FeedItem together with its number, a title and an excerpt.
 */
public class PostItemEnumeratedView extends ViewGroup implements FeedItemView {
    /**
     * Shown as text by bindItem; it stays 0 if setNumber was never called.
     */
    private int number;
    private FeedItem item;

    private FLStaticTextView titleView;
    private FLStaticTextView excerptView;
    private FLStaticTextView postNumberView;
    private final int spacing;
    /**
     * Set in onMeasure and read in onLayout. If it is still null there, onLayout takes the
     * number-on-top branch.
     */
    private Layout layout;

    enum Layout {
        numberLeft,
        numberTop,
    }

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // item_space serves as the gap between number and text, the gap between title and excerpt,
        // and the padding when report-bug mode is on.
        spacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        if (FlipboardManager.getInstance().getReportBugEnabled()) {
            setPadding(spacing, spacing, spacing, spacing);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        excerptView = (FLStaticTextView) findViewById(R.id.excerpt);
        postNumberView = (FLStaticTextView) findViewById(R.id.post_number);
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        String title = SectionCoverUtils.getCoverTitle(item);
        titleView.setText(title);

        excerptView.setText(SectionCoverUtils.getExcerptWithAuthor(item));
        postNumberView.setText(String.valueOf(number));
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void setActionClickListener(int index, OnClickListener onClickListener) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view takes the full spec sizes; children only share what remains after padding.
        setMeasuredDimension(width, height);

        // The number is measured unspecified, so it takes its natural size; its width or height is
        // then deducted from the text area.
        postNumberView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        width -= getPaddingLeft() + getPaddingRight();
        height -= getPaddingTop() + getPaddingBottom();

        if (FlipboardManager.getInstance().isTablet()) {
            layout = Layout.numberLeft;
            // On tablets the text narrows by the number's width plus spacing; e.g. width 800,
            // number 60, spacing 10 leaves 730.
            width -= postNumberView.getMeasuredWidth() + spacing;
        } else {
            // Phone layout
            layout = Layout.numberTop;
            height -= postNumberView.getMeasuredHeight();
        }

        titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // The excerpt gets what remains below the title and one spacing gap; e.g. 400 - (100 + 10)
        // = 290.
        height = height - (titleView.getMeasuredHeight() + spacing);
        excerptView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // The number is always placed at the top-left padding corner; only the text origin depends
        // on layout.
        postNumberView.layout(x, y, x + postNumberView.getMeasuredWidth(), y + postNumberView.getMeasuredHeight());

        if (layout == Layout.numberLeft) {
            // Left
            x += postNumberView.getMeasuredWidth() + spacing;
        } else {
            // Top
            y += postNumberView.getMeasuredHeight();
        }
        titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());
        // The excerpt is placed one spacing gap below the title, matching the height deducted in
        // onMeasure.
        y += titleView.getMeasuredHeight() + spacing;
        excerptView.layout(x, y, x + excerptView.getMeasuredWidth(), y + excerptView.getMeasuredHeight());
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }
}
