// Stands in for it.sephiroth's imagezoom ImageViewTouch: pinch or double-tap to zoom, drag to pan,
// and a listener told of a single tap.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ImageViewTouch extends ImageViewTouchBase {

    public interface OnImageViewTouchSingleTapListener {
        void onSingleTapConfirmed();
    }

    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final long ZOOM_DURATION = 200;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnImageViewTouchSingleTapListener singleTapListener;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.min(getMaxScale(), getScale() * detector.getScaleFactor());
                zoomAround(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // No fling is handled here, so a flung image stops when the finger lifts, unlike the
        // library's view, which keeps scrolling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= getMinScale()) {
                    return false;
                }
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the minimum and a fixed 2x; the library's view steps up toward
                // its maximum before going back.
                zoomTo(getScale() > getMinScale() ? getMinScale() : DOUBLE_TAP_SCALE, ZOOM_DURATION);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapConfirmed();
                }
                return true;
            }
        });
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < getMinScale()) {
            zoomTo(getMinScale(), ZOOM_DURATION);
        }
        return true;
    }
}
