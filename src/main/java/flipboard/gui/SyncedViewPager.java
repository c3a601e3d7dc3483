/*
 * ViewPager that mirrors touch events and page changes onto a partner pager while sync is enabled,
 * so two pagers move together. Each forwarding call raises the partner's suppressSync flag for the
 * duration of the call, so the partner handles the event itself without forwarding it back.
 * setViewPager must supply a partner before setSyncEnabled(true), because the partner is used
 * without a null check.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SyncedViewPager extends ViewPager {
    private boolean syncEnabled;
    // initial control pager set to suppress synchronization so that we don't end up in a recursive loop
    private boolean suppressSync;
    private SyncedViewPager partner;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!suppressSync && syncEnabled) {
            // The flag is raised before and cleared after the partner call; without it the partner
            // would forward the same event back here and recurse without end.
            partner.setSuppressSync(true);
            partner.onInterceptTouchEvent(event);
            partner.setSuppressSync(false);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!suppressSync && syncEnabled) {
            partner.setSuppressSync(true);
            partner.onTouchEvent(event);
            partner.setSuppressSync(false);
        }
        return super.onTouchEvent(event);
    }

    public void setViewPager(SyncedViewPager pager) {
        this.partner = pager;
    }

    private void setSuppressSync(boolean suppressSync) {
        this.suppressSync = suppressSync;
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        if (!suppressSync && syncEnabled) {
            partner.setSuppressSync(true);
            partner.setCurrentItem(position, smoothScroll);
            partner.setSuppressSync(false);
        }
        // The partner moves first, then this pager moves with the same arguments.
        super.setCurrentItem(position, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        if (!suppressSync && syncEnabled) {
            partner.setSuppressSync(true);
            partner.setCurrentItem(item);
            partner.setSuppressSync(false);
        }
        super.setCurrentItem(item);

    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }
}
