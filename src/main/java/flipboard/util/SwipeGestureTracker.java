/*
 * Follows one touch gesture from its down event and decides whether it becomes a horizontal fling
 * in the reading direction. The constructor records the start and registers the tracker with
 * FlipboardManager as the current touch. The caller then feeds each move event to onMove, which
 * adds up the movement and returns true on the move where a fling is detected. The slop, fling and
 * density values are static, shared by all trackers and computed by the first one.
 */
package flipboard.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

public class SwipeGestureTracker {
    private static int touchSlopPx;
    private static int swipeSlopPx;
    private static float displayDensity;
    private static int edgeZonePx;
    private static int flingMinPx;

    private final long downTime;
    private final boolean velocityCheckEnabled;
    private final boolean flingEnabled;

    private float startRawX;
    private float lastRawX;
    private float lastRawY;
    public int activePointerId;
    private boolean multiTouch;
    private float totalDx;
    private float totalDy;

    public boolean flung;
    private boolean cancelled;

    public SwipeGestureTracker(MotionEvent initialEvent, boolean flingEnabled, boolean velocityCheckEnabled) {
        this.flingEnabled = flingEnabled;
        this.velocityCheckEnabled = velocityCheckEnabled;
        downTime = initialEvent.getEventTime();
        Context context = FlipboardManager.getInstance().getAppContext();
        startRawX = initialEvent.getRawX();
        lastRawX = initialEvent.getRawX();
        lastRawY = initialEvent.getRawY();
        FlipboardManager.getInstance().setCurrentTouch(this);
        multiTouch = initialEvent.getPointerCount() > 1;

        // flingMinPx stays 0 until it is set, so this block runs once. With a touch slop of 8 px,
        // the fling minimum is 40 px and the swipe slop 24 px.
        if (flingMinPx == 0) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlopPx = vc.getScaledTouchSlop();
            flingMinPx = touchSlopPx * 5;
            swipeSlopPx = touchSlopPx * 3;

            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            displayDensity = metrics.density;
            float edgeFudge = 40;
            edgeZonePx = (int) (edgeFudge * displayDensity);
        }

    }

    public boolean isBeyondSlop() {
        return Math.abs(totalDx) > swipeSlopPx || Math.abs(totalDy) > swipeSlopPx;
    }

    public boolean hasMultiTouch() {
        return multiTouch;
    }

    public boolean onMove(MotionEvent event) {
        // Once cancelled, a tracker ignores all further moves.
        if (cancelled) {
            return false;
        }

        float prevRawX = lastRawX;
        float prevRawY = lastRawY;

        multiTouch |= event.getPointerCount() > 1;
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();

        float dy = lastRawY - prevRawY;
        totalDy += dy;

        // horizontal distance is measured in reading direction
        if (ShareHelper.isRtlLayoutActive()) {
            float dx = prevRawX - lastRawX;
            totalDx += dx;
        } else {
            float dx = lastRawX - prevRawX;
            totalDx += dx;
        }


        // left/right swipe
        if (flingEnabled) {
            if (event.getPointerCount() > 1) {
                return false;
            }

            // A vertical drift of the swipe slop or more ends fling detection for good.
            if (Math.abs(totalDy) >= swipeSlopPx) {
                cancelled = true;
                return false;
            }

            long elapsed = event.getEventTime() - downTime;
            // Movement against the reading direction keeps totalDx below the minimum, so only
            // forward swipes can fling.
            if (totalDx < flingMinPx) {
                return false;
            }

            // velocity in pixels per second
            int vx = (int) (Math.abs((float) (int) (displayDensity * totalDx + 0.5) / elapsed) * 1000);
            if (velocityCheckEnabled && vx >= 850) {
                flung = true;
                return true;
            }

            // A forward swipe that has not reached fling speed within 500 ms is cancelled.
            if (elapsed >= 500) {
                cancelled = true;
                return false;
            }
        }

        return false;
    }

}
