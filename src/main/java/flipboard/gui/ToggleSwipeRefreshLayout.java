/*
 * A SwipeRefreshLayout that can ignore touches entirely and that honours a child's request to stop
 * intercepting until the current gesture ends.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewParent;

public class ToggleSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * setEnabled stores its own copy of the flag, which dispatchTouchEvent checks first.
     */
    private boolean enabled = true;
    private boolean interceptDisallowed = false;

    public ToggleSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a child has asked for no interception, the refresh gesture never takes over the
        // touch stream.
        return !interceptDisallowed && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        interceptDisallowed = disallowIntercept;
        // Forward the request to the parent as well.
        final ViewParent parent = getParent();
        if( parent != null ) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When disabled, touches are not dispatched at all, so children under this layout get none
        // either.
        if (!enabled) {
            return false;
        }
        boolean retval = super.dispatchTouchEvent(event);

        // Allow intercepting again once the gesture has ended.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            interceptDisallowed = false;
        }
        return retval;
    }
}
