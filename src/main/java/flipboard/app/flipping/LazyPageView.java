/*
 * Holds one flip page's content, a PageContent either passed in or created on demand by a
 * ChildGenerator, and gives each child the full bounds. While hidden it draws nothing, takes no
 * touch or hover events and reports itself as not opaque. An invalidation records timestamps and
 * redraw flags. The first one after invalidated was false also asks the FlippingContainer parent
 * for a texture check and flags the renderer page with the same index for a bitmap update.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import flipboard.toolbox.listeners.Predicate;

/**
 * Page view that lazily instantiates its child view.
 */
public class LazyPageView extends ViewGroup implements Predicate {
    /**
     * Starts true and is never cleared in this class; the container notification fires only on a
     * change from false to true.
     */
    public boolean invalidated = true;
    public boolean dirty;
    public boolean needsFullRedraw = true;
    /**
     * Passed to the renderer's getPage, so -1 and the page count select the bookend pages.
     */
    public int pageIndex;
    long lastInvalidateTime;
    long lastLargeInvalidateTime;

    PageContent child;
    /**
     * Whether the view was visible at its latest draw call.
     */
    boolean drawnVisible;
    private boolean visible = true;
    private final ChildGenerator childGenerator;
    /**
     * Used to turn the damaged rectangle from pixels into density-independent units.
     */
    final float density;

    public interface ChildGenerator {
        PageContent create();
    }

    /**
     * At least one of child and childGenerator must be non-null; when child is null, ensureChild
     * creates it later.
     */
    public LazyPageView(Context context, PageContent child, ChildGenerator childGenerator, int pageIndex) {
        super(context);
        this.child = child;
        this.childGenerator = childGenerator;
        if (child == null && childGenerator == null) {
            throw new IllegalArgumentException("Both child and childGenerator are null");
        }
        if (child != null) {
            addView(child.getView());
        }
        this.pageIndex = pageIndex;
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
    }

    public void drawCurrentPage(Canvas canvas) {
        // child must exist, so ensureChild or setVisible(true) must have run first.
        child.drawPage(canvas, child.getCurrentPage());
    }

    @Override
    public boolean isOpaque() {
        return visible;
    }

    @Override
    public void draw(Canvas canvas) {
        drawnVisible = visible;
        if (visible) {
            super.draw(canvas);
        }
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // On API 26 and later, this is where invalidations are tracked, with no damaged rectangle;
        // every one counts as large.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean newInvalidate = !invalidated;
            long t = System.currentTimeMillis();
            invalidated = true;
            lastInvalidateTime = t;
            lastLargeInvalidateTime = t;
            needsFullRedraw = true;
            // The parent must be a FlippingContainer, or the cast throws.
            FlippingContainer container = (FlippingContainer) getParent();
            if (newInvalidate) {
                container.requestTextureCheck();
                FlipPage page = container.renderer.getPage(pageIndex);
                if (page != null) {
                    page.needsBitmapUpdate = true;
                }
            }
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect damagedRect) {
        ViewParent parent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            parent = super.invalidateChildInParent(location, damagedRect);
        } else {
            boolean newInvalidate = !invalidated;
            long t = System.currentTimeMillis();
            invalidated = true;
            lastInvalidateTime = t;
            // Area in density-independent units squared. At density 2, a 100x40 pixel rectangle
            // gives 50 * 20 = 1000 and is not large, while 120x40 gives 1200 and is.
            if (damagedRect.width() / density * damagedRect.height() / density > 1000) {
                lastLargeInvalidateTime = t;
                needsFullRedraw = true;
            }
            FlippingContainer container = (FlippingContainer) getParent();
            parent = super.invalidateChildInParent(location, damagedRect);
            if (newInvalidate) {
                container.requestTextureCheck();
                FlipPage page = container.renderer.getPage(pageIndex);
                if (page != null) {
                    page.needsBitmapUpdate = true;
                }
            }
        }
        return parent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured with this view's own specs before the view sizes itself.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is placed at the origin, filling the view.
            child.layout(0, 0, width, height);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        // Any thread but the main thread gets an exception.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Wrong thread, setVisible must be called on the UI thread");
        }

        if (visible) {
            // The child is created whenever visibility is requested, even if the view is already
            // visible.
            ensureChild();
        }

        // Redraws only when the state actually changes.
        if (this.visible != visible) {
            this.visible = visible;
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return visible && super.dispatchTouchEvent(ev);
    }

    public View getChild() {
        return child != null ? child.getView() : null;
    }

    /**
     * Returns true only when it created the child; with no child, childGenerator must be non-null.
     */
    public boolean ensureChild() {
        if (child == null) {
            // generate the new child view
            child = childGenerator.create();
            addView(child.getView());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return visible && super.onHoverEvent(event);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return visible && super.dispatchHoverEvent(event);
    }

    public void markDirty() {
        dirty = true;
    }

    @Override
    public float getZ() {
        // Raise the z-order while this view is visible.
        return visible ? 1 : super.getZ();
    }

    @Override
    public boolean test(boolean value) {
        return value;
    }
}
