/*
 * A frame layout that sizes itself to a fixed width-to-height ratio, optionally capped by a
 * maximum width and height from attributes. It then measures its children with exact specs for
 * that size. setAspectRatio changes the ratio at runtime and triggers a new layout.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.resources.Resources2;

/**
 * A {@link android.widget.FrameLayout} that fixes the aspect ratio to something you provide with aspectRatio.
 * You can then give the {@link #setLayoutParams(android.view.ViewGroup.LayoutParams)} a few sizes and the layout
 * will do as much as it can to be as big as possible.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * Width divided by height, where 1 is square; setAspectRatio relayouts only when the value
     * changes.
     */
    public float aspectRatio = 1f;
    /**
     * -1 means no cap; the caps come only from attributes.
     */
    private int maxHeight = -1;
    private int maxWidth = -1;

    public FixedAspectRatioFrameLayout(final Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(attrs);
    }

    public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(attrs);
    }

    private void readAttributes(final AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.FixedAspectRatioFrameLayout);
        // getFraction with base and pbase of 1 reads a percentage as a plain ratio, so 50% becomes
        // 0.5.
        aspectRatio = a.getFraction(Resources2.Styleable.FixedAspectRatioFrameLayout_aspectRatio, 1, 1, 1f);
        maxHeight = a.getDimensionPixelSize(Resources2.Styleable.FixedAspectRatioFrameLayout_FAR_maxHeight, -1);
        maxWidth = a.getDimensionPixelSize(Resources2.Styleable.FixedAspectRatioFrameLayout_FAR_maxWidth, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // A cap replaces the offered size when that size is larger than the cap or when the parent
        // sets no limit.
        if (maxWidth > -1) {
            if (width > maxWidth || View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                width = maxWidth;
            }
        }

        if (maxHeight > -1) {
            if (height > maxHeight || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                height = maxHeight;
            }
        }

        // If one side is 0, it is derived from the other; if both are set, the side too large for
        // the ratio shrinks. For example, 400x400 at ratio 2 gives a height of 200, and at ratio
        // 0.5 gives a width of 200. If both sides are 0, the result stays 0x0.
        if (width <= 0) {
            if (height > 0) {
                width = (int) (aspectRatio * height);
            }
        } else if (height <= 0) {
            height = (int) (width / aspectRatio);
        } else {
            if (aspectRatio > width / (float) height) {
                height = (int) (width / aspectRatio);
            } else if (aspectRatio < width / (float) height) {
                width = (int) (aspectRatio * height);
            }
        }

        // Children always get EXACTLY specs for the final size, whatever modes the parent passed.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * Update the aspect ratio of the FrameLayout and request a new layout from the framework.
     * @param ratio  The new aspect ratio.
     */
    public void setAspectRatio(float ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
}
