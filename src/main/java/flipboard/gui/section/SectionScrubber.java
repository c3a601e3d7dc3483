/*
 * Lays out a left label, a seek bar, a right label and a busy spinner in one centred row, and maps
 * the seek bar's 0 to 10000 progress onto page positions. setNumberOfPages and setPosition turn a
 * page index into progress. onProgressChanged turns user drags back into a page index for the
 * ScrubberListener, and onStopTrackingTouch reports the end of a drag. The seek bar's width grows
 * with the page count, up to the space the labels and spinner leave. drawForPage paints the labels
 * and the seek bar at another page's position onto a canvas, then puts the real position back.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.resources.R;
import flipboard.util.ShareHelper;

/**
 * The scrubber that allows users to move from one section item to the next one.
 */
public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private SeekBar mSeekBar;
    private FLStaticTextView mLeftLabel;
    private FLStaticTextView mRightLabel;
    private int mPosition;
    /**
     * The page count sets both the seek bar's width and the progress scale; 5 holds until
     * setNumberOfPages changes it.
     */
    private int mNumberOfPages = 5;
    private FLBusyView mSpinner;
    private ScrubberListener mScrubberListener;
    // Tallest of the spinner, right label and seek bar heights
    private int mMeasuredChildHeight;

    public SectionScrubber(Context context) {
        super(context);
        init();
    }

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.section_scrubber, this);
        mLeftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        mRightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        mSeekBar = (SeekBar) findViewById(R.id.section_scrubber);
        mSeekBar.setOnSeekBarChangeListener(this);
        // setPosition and onProgressChanged both convert through this fixed maximum of 10000.
        mSeekBar.setMax(10000);
        mSpinner = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        mMeasuredChildHeight = 0;

        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Both labels are measured only while the left one is showing; otherwise they keep their
        // previous measured sizes, which are zero if they were never measured.
        if (mLeftLabel.getVisibility() != GONE) {
            mLeftLabel.measure(spec, spec);
            mRightLabel.measure(spec, spec);
        }
        mSpinner.measure(spec, spec);
        int spinnerWidth = mSpinner.getMeasuredWidth();
        mMeasuredChildHeight = Math.max(mSpinner.getMeasuredHeight(), mRightLabel.getMeasuredHeight());
        // Space left for the seek bar. Example: width 400, labels of 30 each, spinner 20, item
        // space 10 and mini space 4 give 400 - 60 - (20 + 20) * 2 - 4 = 256.
        int rest = w - mLeftLabel.getMeasuredWidth() -
                mRightLabel.getMeasuredWidth() - (spinnerWidth + getResources().
                getDimensionPixelSize(R.dimen.item_space) * 2) * 2 -
                (getResources().getDimensionPixelSize(R.dimen.item_space_mini));
        // The layout height is used as an exact pixel size, so the layout must give the seek bar a
        // fixed height.
        int seekBarHeight = mSeekBar.getLayoutParams().height;
        mMeasuredChildHeight = Math.max(mMeasuredChildHeight, seekBarHeight);
        Drawable seekBarProgressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null);
        // Example: a dot 12 px wide and 5 pages ask for 60 px, and the seek bar gets the smaller
        // of that and the space left.
        int minWidth = seekBarProgressDrawable.getMinimumWidth() * mNumberOfPages;
        mSeekBar.measure(MeasureSpec.makeMeasureSpec(Math.min(minWidth, rest), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekBarHeight, MeasureSpec.EXACTLY));

        // The view's height is the tallest child, left label included, while mMeasuredChildHeight
        // leaves the left label out.
        setMeasuredDimension(w, getTallestChildHeight());
    }

    private int getTallestChildHeight() {
        int tallest = 0;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            tallest = Math.max(getChildAt(i).getMeasuredHeight(), tallest);
        }
        return tallest;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        int tallest = getTallestChildHeight();
        int spinnerWidth = mSpinner.getMeasuredWidth();
        // Centres the label, seek bar, label group in the width left after reserving one spinner
        // width on each side. Example: width 400, spinner 20, labels 30, seek bar 200, item space
        // 10: (400 - 40 - 280) / 2 = 40, so the row starts at 60.
        int layoutLeft = spinnerWidth + (r - l - spinnerWidth * 2 -
                (mLeftLabel.getMeasuredWidth() + mSeekBar.getMeasuredWidth() + mRightLabel.getMeasuredWidth() +
                        getResources().getDimensionPixelSize(R.dimen.item_space) * 2)) / 2;

        if (mLeftLabel.getVisibility() != GONE) {
            int[] bounds = computeVerticalBounds(mLeftLabel, tallest, height);
            mLeftLabel.layout(layoutLeft, bounds[0], layoutLeft + mLeftLabel.getMeasuredWidth(), bounds[1]);
        }
        // The left label's width and gap are added whether or not it is GONE.
        layoutLeft += mLeftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        {
            int[] bounds = computeVerticalBounds(mSeekBar, tallest, height);
            mSeekBar.layout(layoutLeft, bounds[0], layoutLeft + mSeekBar.getMeasuredWidth(), bounds[1]);
        }
        layoutLeft += mSeekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        if (mRightLabel.getVisibility() != GONE) {
            int[] bounds = computeVerticalBounds(mRightLabel, tallest, height);
            mRightLabel.layout(layoutLeft, bounds[0], layoutLeft + mRightLabel.getMeasuredWidth(), bounds[1]);
        }

        layoutLeft += mRightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        {
            int[] bounds = computeVerticalBounds(mSpinner, tallest, height);
            mSpinner.layout(layoutLeft, bounds[0], layoutLeft + mSpinner.getMeasuredWidth(), bounds[1]);
        }
    }

    private int[] computeVerticalBounds(View view, int tallest, int height) {
        // Centres the view inside a band as tall as the tallest child, placed at the bottom of
        // this view. Example: height 50, tallest 40 and a view of 20 give bottom 40 and top 20.
        int bottom = height - (tallest - view.getMeasuredHeight()) / 2;
        int top = bottom - view.getMeasuredHeight();
        return new int[]{ top, bottom };
    }

    public void setNumberOfPages(int numberOfPages) {
        ShareHelper.assertUiThread("SectionScrubber:setNumberOfPages");
        if (numberOfPages != mNumberOfPages) {
            mNumberOfPages = numberOfPages;
            // The seek bar's width depends on the page count, so it is remeasured, and the current
            // page is re-applied so its progress fits the new scale.
            mSeekBar.requestLayout();
            setPosition(mPosition);
        }
    }

    public void setPosition(int position) {
        ShareHelper.assertUiThread("SectionScrubber:setPosition");
        // Example: 5 pages and position 2 give 2 / 4 * 10000 = 5000. With one page the divisor is
        // zero; position 0 then gives NaN, which Math.round turns into 0.
        float p = position * 1f / (mNumberOfPages - 1) * mSeekBar.getMax();
        // Progress set here reaches onProgressChanged with fromUser false and is ignored there, so
        // the listener is not notified.
        mSeekBar.setProgress(Math.round(p));
        mPosition = position;
    }

    public void setLoading(boolean loading) {
        ShareHelper.assertUiThread("SectionScrubber:setLoading");
        if (loading) {
            mSpinner.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the spinner keeps its place in the row.
            mSpinner.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Example: 5 pages and progress 6300 give round(4 * 0.63) = round(2.52) = 3. mPosition
            // changes here only when a listener is set and the page differs.
            int position = (int) Math.round(((double) mNumberOfPages - 1) * 1.0 / 10000 * progress);
            if (mScrubberListener != null && position != mPosition) {
                mPosition = position;
                mScrubberListener.onScrubPositionChanged(mPosition);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public int getMeasuredChildHeight() {
        return mMeasuredChildHeight;
    }

    public void setLeftLabelClick(OnClickListener listener) {
        mLeftLabel.setOnClickListener(listener);
    }

    public void setRightLabelClick(OnClickListener listener) {
        mRightLabel.setOnClickListener(listener);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mScrubberListener != null) {
            mScrubberListener.onScrubStopped();
        }
    }

    public void setScrubberListener(ScrubberListener listener) {
        mScrubberListener = listener;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public void drawForPage(Canvas canvas, int position) {
        ShareHelper.assertUiThread("SectionScrubber:drawForPage");
        if (mLeftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(mLeftLabel.getLeft(), mLeftLabel.getTop());
            mLeftLabel.draw(canvas);
            canvas.restore();
        }
        if (mRightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(mRightLabel.getLeft(), mRightLabel.getTop());
            mRightLabel.draw(canvas);
            canvas.restore();
        }

        // The seek bar is moved to the given page only long enough to draw it at its own offset,
        // so the live scrubber ends unchanged; the spinner is not drawn.
        int oldPosition = mPosition;
        setPosition(position);
        canvas.save();
        canvas.translate(mSeekBar.getLeft(), mSeekBar.getTop());
        mSeekBar.draw(canvas);
        // Restore seek bar to original position
        setPosition(oldPosition);
        canvas.restore();
    }

    public interface ScrubberListener {
        void onScrubPositionChanged(int position);
        void onScrubStopped();
    }
}
