// Stands in for it.sephiroth's imagezoom ImageViewTouchBase: an ImageView that places its image by its
// display type and can be zoomed and panned through a matrix.
package it.sephiroth.android.library.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The image at its own size, centred. */
        NONE,
        /** The image scaled to fit the view. */
        FIT_TO_SCREEN,
        /** The image scaled down to fit the view when it is bigger. */
        FIT_IF_BIGGER
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private DisplayType displayType = DisplayType.FIT_IF_BIGGER;
    private ValueAnimator zoomAnimator;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType displayType) {
        if (displayType != this.displayType) {
            this.displayType = displayType;
            resetMatrices();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The base constructor sets its image before this class's fields exist.
        if (suppMatrix != null) {
            resetMatrices();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetMatrices();
        }
    }

    private void resetMatrices() {
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float drawableWidth = drawable.getIntrinsicWidth();
            float drawableHeight = drawable.getIntrinsicHeight();
            float fit = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
            float scale;
            switch (displayType) {
                case FIT_TO_SCREEN:
                    scale = fit;
                    break;
                case FIT_IF_BIGGER:
                    scale = Math.min(fit, 1f);
                    break;
                default:
                    scale = 1f;
                    break;
            }
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    /** The zoom over the placed image: 1 is as placed. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMinScale() {
        // Fixed at 1 in this stub, whereas the library's view works its minimum zoom out from the
        // image and view sizes.
        return 1f;
    }

    public float getMaxScale() {
        // Fixed at 4 in this stub, whereas the library's view works its maximum zoom out from the
        // image and view sizes unless one is given.
        return MAX_SCALE;
    }

    /** Zooms about the view's centre to the scale, over durationMs milliseconds. */
    public void zoomTo(float scale, float durationMs) {
        final float target = Math.max(getMinScale(), Math.min(getMaxScale(), scale));
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), target);
        zoomAnimator.setDuration((long) durationMs);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomAround((Float) animation.getAnimatedValue(), centerX, centerY);
            }
        });
        zoomAnimator.start();
    }

    /** Sets the zoom to the scale, keeping the point (in view coordinates) in place. */
    protected void zoomAround(float scale, float x, float y) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, x, y);
        keepInBounds();
        applyMatrix();
    }

    /** Moves the image by dx, dy within its bounds. */
    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        keepInBounds();
        applyMatrix();
    }

    /** A smaller image is centred; a bigger one keeps the view covered. */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }
}
