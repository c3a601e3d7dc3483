/*
 * Extends ViewPager so that an IllegalArgumentException thrown while intercepting a touch yields
 * false, leaving the event to the child views. It also reports a LazyPageView that is not visible
 * as unable to scroll, so a drag over it goes to the pager.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.flipping.LazyPageView;

public class FLViewPager extends ViewPager {

    public FLViewPager(Context context) {
        super(context);
    }

    public FLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A hidden lazy page never claims the horizontal drag, whatever its content could scroll.
        if (v instanceof LazyPageView && !((LazyPageView) v).isVisible()) {
            return false;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

}
