/*
 * Keeps an ordered list of lazily built page views in step with a GL renderer's page list, so that
 * entry i of flippableViews, child view i and renderer page i describe the same page. Adding,
 * removing and jumping to views shift currentIndex, renumber each entry's pageIndex and set
 * renderer page angles: 0 for pages before the current one, π from it on. Flip callbacks either
 * move currentIndex or flip inside a multi-page child, and the visibility swap is posted to the GL
 * thread. A delayed texture check, coalesced through pendingPost, releases textures outside a
 * window around the current page and captures screenshots inside it within a 12 ms budget per
 * pass.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.LoggingSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class FlippingContainer extends FlipView2 {
    /**
     * Positions here match child view order and renderer page order, and each entry's pageIndex is
     * kept equal to its position after every insert and removal.
     */
    protected final ArrayList<LazyPageView> flippableViews;
    /**
     * One instance is shared by every added page so each fills the whole container.
     */
    final FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private final int pageCacheId;
    private final int transitionOffset;
    private final String frontTag;
    private final String backTag;
    private final boolean frontVisible;
    private final String secondaryTag;
    private final String primaryTag;
    private final Typeface typeface;

    /**
     * Captured once from getDesiredNumberOfTextures (6 here); onIdle uses it as the size of the
     * texture window and onFlipCompleted uses it to cap prefetchRadius.
     */
    private final int desiredTextureCount;

    /**
     * Set by the attach and detach callbacks; a texture check that runs while detached only resets
     * pendingPost.
     */
    boolean attached;
    /**
     * Counts texture-check requests since the last reset; only the request that finds it at zero
     * posts textureCheckTask, and onIdle sets it back to zero once a pass leaves no work.
     */
    final AtomicInteger pendingPost = new AtomicInteger();
    /**
     * temporary object used for texture check stats
     */
    private final TextureCheckStats textureStats = new TextureCheckStats();

    /**
     * Holder for constructor arguments: the clip flag and both drawables go to the superclass, the
     * rest are copied into final fields and used for the start and end sprites.
     */
    public static class FlipConfig {
        public int cacheId;
        public int transitionOffsetValue;
        public String frontTagValue;
        public String backTagValue;
        public boolean frontVisibleValue;
        public String secondaryTagValue;
        public String primaryTagValue;
        public boolean clipToBounds;
        public Drawable frontDrawable;
        public Drawable backDrawable;
        public Typeface typefaceValue;
    }

    /**
     * Registered while attached and removed on detach, so the tree observer stops posting
     * updateRunnable once the container leaves the window.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public FlippingContainer(Context context, FlipConfig conf) {
        super(context, conf.clipToBounds, conf.frontDrawable, conf.backDrawable);

        pageCacheId = conf.cacheId;
        transitionOffset = conf.transitionOffsetValue;
        frontTag = conf.frontTagValue;
        backTag = conf.backTagValue;
        frontVisible = conf.frontVisibleValue;
        secondaryTag = conf.secondaryTagValue;
        primaryTag = conf.primaryTagValue;
        typeface = conf.typefaceValue;

        flippableViews = new ArrayList<LazyPageView>();
        // This is a virtual call made from the constructor, so an override runs before any
        // subclass field initializers.
        desiredTextureCount = getDesiredNumberOfTextures();
        // Makes the framework consult getChildDrawingOrder, which starts the draw order at
        // currentIndex.
        setChildrenDrawingOrderEnabled(true);
    }

    public List<LazyPageView> getFlippableViews() {
        return flippableViews;
    }

    @Override
    public LazyPageView getCurrentView() {
        return getViewAt(currentIndex);
    }

    @Override
    protected LazyPageView getNextView() {
        return getViewAt(currentIndex+1);
    }

    @Override
    protected LazyPageView getPreviousView() {
        return getViewAt(currentIndex-1);
    }

    /**
     * Returns null for an index below zero or past the end, which is what getNextView and
     * getPreviousView return at the first and last page.
     */
    LazyPageView getViewAt(int idx) {
        LazyPageView view = null;
        if (flippableViews != null && idx < flippableViews.size() && idx >= 0) {
            view = flippableViews.get(idx);
        }
        return view;
    }

    @Override
    protected boolean isPageFlippable(FlipPage page, int pageIndex) {
        boolean flippable = false;
        if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
            flippable = false;
        } else if (page.needsBitmapLoad) {
            flippable = true;
        } else {
            LazyPageView view = flippableViews.get(pageIndex);
            if (!pauseFlipping() && !view.dirty) {
                flippable = false;
            } else if (pageIndex >= 0 && pageIndex < flippableViews.size()) {
                flippable = view.needsFullRedraw || view.dirty;
            } else {
                flippable = false;
            }
        }
        return flippable;
    }


    @Override
    public PageTexture getPageAt(int pageIndex) {
        // Asks the screenshot pool for this cache id for a screenshot of the view at that index;
        // out-of-range indexes give null.
        if (pageIndex < 0 || pageIndex >= flippableViews.size()) {
            return null;
        } else {
            PageTexture pt = ScreenshotPool.getInstance(getContext(), pageCacheId).screenshotFromPool(flippableViews.get(pageIndex));
            return pt;
        }
    }

    @Override
    public int getNumberOfPages() {
        return flippableViews.size();
    }

    public LazyPageView addFlippableView(final View view, LazyPageView.ChildGenerator childGenerator) {
        // A null view becomes null content rather than a wrapped view; index -1 means append.
        return addFlippableViewAt(-1, view != null ? new ViewPageContent(view) : null, childGenerator);
    }

    public LazyPageView addFlippablePage(final PageContent page, LazyPageView.ChildGenerator childGenerator) {
        return addFlippableViewAt(-1, page, childGenerator);
    }

    /**
     * Inserts at idx, or appends when idx is negative or past the end, and mirrors the insert in
     * the child views and the renderer. Must run on the main thread.
     */
    public synchronized LazyPageView addFlippableViewAt(int idx, final PageContent page, LazyPageView.ChildGenerator childGenerator) {
        DisplayUtil.checkMainThread("addFlippableView");

        // adjust the current index to handle the new view
        if (idx >= 0 && idx <= currentIndex) {
            // Example: with currentIndex 2, inserting at 1 moves the old current page to slot 3,
            // so currentIndex becomes 3; an empty list has no current page to shift.
            if (!flippableViews.isEmpty()) {
                currentIndex += 1;
            }
        }

        // Negative and too-large indexes both mean append.
        if (idx < 0 || idx > flippableViews.size()) {
            idx = flippableViews.size();
        }

        boolean addingAtEnd = idx == flippableViews.size();

        LazyPageView v = new LazyPageView(getContext(), page, childGenerator, idx);
        // Only the very first page starts visible; later inserts stay hidden until they become
        // current.
        v.setVisible(flippableViews.isEmpty());
        flippableViews.add(idx, v);
        addView(v, idx, childLayoutParams);

        // fix page indexes
        if (!addingAtEnd) {
            // Entries after the insert slid right by one, so their stored pageIndex is renumbered.
            for (int i = idx + 1; i < flippableViews.size(); i++) {
                flippableViews.get(i).pageIndex = i;
            }
        }

        // enable/disable views as needed
        if (idx <= currentIndex) {
            // When the insert lands at or before the current page only indexes 0 through idx are
            // updated, passing true just for currentIndex while not paused; otherwise the new page
            // and every page after it get false.
            for (int i = 0; i <= idx; i++) {
                FlipUtil.propagateFlip(flippableViews.get(i), !paused && i == currentIndex);
            }
        } else {
            for (int i = idx; i < flippableViews.size(); i++) {
                FlipUtil.propagateFlip(flippableViews.get(i), false);
            }
        }

        // The first page added also gives the renderer its start and end sprites: the start sprite
        // at angle 0, shown only when flipToRefreshEnabled, and the end sprite at π, shown
        // according to frontVisible.
        if (renderer.getPageCount() == 0) {
            FlipSpriteDown startPage = new FlipSpriteDown(FlippingContainer.this, renderer, frontTag, backTag, transitionOffset, typeface);
            startPage.setVisible(flipToRefreshEnabled);
            startPage.setAngle(0);
            renderer.setStartPage(startPage);

            FlipSpriteUp endPage = new FlipSpriteUp(FlippingContainer.this, renderer, primaryTag, secondaryTag, transitionOffset, typeface);
            endPage.setVisible(frontVisible);
            endPage.setAngle(3.1415927f);
            renderer.setEndPage(endPage);
        }

        FlipPage page2 = new FlipPage(FlippingContainer.this, renderer);
        // currentIndex has already been shifted, so a page inserted before the current one gets
        // angle 0 and one at or after it gets π, the same layout setCurrentViewIndex produces.
        if (idx < currentIndex) {
            page2.setAngle(0);
        } else {
            page2.setAngle(3.1415927f);
        }
        // Before the first layout the width is 0 and configuration is left to onLayout.
        if (getWidth() > 0) {
            page2.configure(isVertical(), getWidth(), getHeight(), getWidth(), getHeight(), 0, 0);
        }
        renderer.addPage(page2, idx);

        return v;
    }

    protected int indexOfView(View view) {
        // Scans from the end and returns -1 when no page's child is the given view.
        int i = flippableViews.size() - 1;
        while (i >= 0) {
            if (flippableViews.get(i).getChild() == view) {
                break;
            } else {
                i--;
            }
        }
        return i;
    }

    /**
     * A view that is not in the container is only logged.
     */
    public synchronized void removeFlippableView(View view) {
        int index = indexOfView(view);
        if (index >= 0) {
            removeFlippableViewAt(index);
        } else {
            Log.w("flipping", Format.format("Can't find view %s in Flipping container while trying to remove it", view));
        }
    }

    /**
     * Removes the page at index from the list, the child views and the renderer, keeping
     * currentIndex on a remaining page where one exists. An out-of-range index throws from
     * ArrayList.get. Must run on the main thread.
     */
    public synchronized void removeFlippableViewAt(int index) {
        DisplayUtil.checkMainThread("removeFlippableView");

        LazyPageView flipView = flippableViews.get(index);
        LazyPageView newView = null;
        if (index == currentIndex) {
            // If another view follows, the next view slides into this slot and currentIndex
            // stays unchanged. Otherwise the view steps back one.
            if (flippableViews.size() > currentIndex + 1) {
                newView = flippableViews.get(currentIndex + 1);
                // currentIndex stays, the next view moves into its place
            } else if (currentIndex > 0) {
                currentIndex--;
                newView = flippableViews.get(currentIndex);
                // The previous page becomes current and, like every page from currentIndex on,
                // must lie at π.
                renderer.getPage(currentIndex).setAngle(3.1415927f);
            }
            if (newView != null) {
                newView.setVisible(true);
            } else {
                Log.w("flipping", "We're removing the only flippable view, that could be bad");
            }
        } else if (index < currentIndex) {
            // Removing a page before the current one shifts the current page left by one.
            currentIndex--;
        }

        // remove the view
        flippableViews.remove(flipView);
        removeView(flipView);
        flipView.removeAllViews();

        // Renderer pages are removed by the same index so their order stays aligned with
        // flippableViews.
        renderer.removePage(index);

        // fix page indexes
        for (int i = index; i < flippableViews.size(); i++) {
            flippableViews.get(i).pageIndex = i;
        }

        // The count is taken after the removal, so only pages from the removed slot onward are
        // refreshed.
        for (int i=index; i<this.getViewCount(); i++) {
            FlipUtil.propagateFlip(flippableViews.get(i), !paused && i == currentIndex);
        }
    }

    /**
     * Direction of the last completed flip; onFlipCompleted compares against it to decide how far
     * to move prefetchRadius.
     */
    private FlipUtil.Direction lastDirection;

    @Override
    public void onFlipStarted(FlipUtil.Direction direction) {
        if ((direction == FlipUtil.Direction.NEXT && currentIndex >= flippableViews.size()-1) ||
            (direction == FlipUtil.Direction.PREVIOUS && currentIndex == 0)) {
            Log.e("flipping", "flipWillComplete was called when we were already at the beginning or end. Ignoring");
            return;
        }
        final LazyPageView current = flippableViews.get(currentIndex);

        // currentIndex is changed while the renderer lock is held, and the finally releases it
        // whether or not the shift succeeds.
        renderer.acquire("flipWillComplete");
        boolean pageFlip = false;
        int page = 0;

        // A child with several pages flips inside itself first; only at its first or last page
        // does the flip move to a neighbouring view. Example: a child on page 1 of 3 flipping NEXT
        // targets page 2 and keeps currentIndex.
        if (current.child != null && current.child.getPageCount() > 1) {
            int currentPage = current.child.getCurrentPage();

            // flip within the current view's own pages if possible
            if (direction == FlipUtil.Direction.NEXT && currentPage < current.child.getPageCount()-1) {
                page = currentPage+1;
                pageFlip = true;
            } else if (direction == FlipUtil.Direction.PREVIOUS && currentPage > 0) {
                page = currentPage-1;
                pageFlip = true;
            }
        }
        try {
            if (!pageFlip) {
                // we are going to flip. Shift current index to where we would be after this flip
                currentIndex += direction == FlipUtil.Direction.NEXT ? 1 : -1;
            }
        } finally {
            renderer.release();
        }
        // now we can get the new flippable view
        final LazyPageView next = flippableViews.get(currentIndex);

        // A within-page flip records its target page now; the page switch itself runs later on the
        // GL thread.
        if (pageFlip) {
            current.child.setNextViewIndex(page);
        }

        // Copied into finals so the anonymous Runnable can capture them.
        final boolean flipsWithinPage = pageFlip;
        final int targetPageIndex = page;

        // On the GL thread, either switch the child's page or hide the old view and show and focus
        // the new one, then mark the renderer as showing its back; updateRunnable clears that once
        // the current view has been drawn visibly.
        renderer.postGlRunnable(new Runnable() {
            @Override
            public void run() {
                if (flipsWithinPage) {
                    current.child.setCurrentPage(targetPageIndex);
                } else {
                    current.setVisible(false);
                    next.setVisible(true);
                    next.requestFocus();
                }
                renderer.setShowingBack(true);
            }
        });

        glView.requestRender();
        flipAllowed = true;
        FlipUtil.notifyFlipWillComplete(FlippingContainer.this, direction);
    }

    @Override
    protected void onAllFlipsDone() {
        // refreshPageVisibility goes through DisplayUtil.runOnMainThread so the view updates
        // happen on the main thread.
        super.onAllFlipsDone();

        DisplayUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshPageVisibility();
            }
        });
    }

    @Override
    public void onFlipCompleted(FlipUtil.Direction direction) {
        // pageStep only grows: it holds the highest currentIndex + 1 seen at flip completion.
        pageStep = Math.max(pageStep, currentIndex+1);
        if (lastDirection == direction) {
            // going in the same direction, increase the likelihood of preloading items in that direction
            if (direction == FlipUtil.Direction.NEXT) {
                prefetchRadius = Math.max(2, prefetchRadius-3);
            } else {
                prefetchRadius = Math.min(desiredTextureCount - 2, prefetchRadius+3);
            }
        } else {
            //going a new direction, prepare to flip that way
            switch (direction) {
                case NEXT:
                    prefetchRadius = Math.min(desiredTextureCount - 1, prefetchRadius+1);
                    break;
                case PREVIOUS:
                    prefetchRadius = Math.max(1, prefetchRadius-1);
                    break;
            }
            lastDirection = direction;
        }
        FlipUtil.notifyFlipFinished(FlippingContainer.this, direction);
    }

    public View getChildViewAt(int i) {
        // Returns the first child inside the page wrapper, or null for an out-of-range index or a
        // wrapper with no child.
        return i >= 0 && i < flippableViews.size()? flippableViews.get(i).getChildAt(0) : null;
    }

    protected int getViewCount() {
        return flippableViews.size();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
        clearTextures();
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        scheduleIdleCheck();
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                DisplayUtil.mainHandler.post(updateRunnable);
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Posted before every draw of the container.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // With no pages, or once the current page has been drawn visibly, the renderer stops
            // showing its back.
            if (flippableViews.isEmpty() || flippableViews.get(currentIndex).drawnVisible) {
                renderer.setShowingBack(false);
            }
        }
    };

    /**
     * Marks all page textures as released
     */
    void clearTextures() {
        renderer.acquire("clearTextures");
        try {
            for (int i=0; i<flippableViews.size(); i++) {
                FlipPage page = renderer.getPage(i);
                page.released = true;
            }
            renderer.getGlView().requestRender();
        } finally {
            renderer.release();
        }
    }

    public void requestTextureCheck() {
        if (!paused) {
            // Waits until 350 ms after the last animation, but never less than 100 ms. Example:
            // 200 ms since the last animation gives 150 ms; 300 ms gives max(50, 100) = 100.
            long waitTime = Math.max(350L - (System.currentTimeMillis() - lastAnimationTime), 100L);
            postTextureCheck((int) waitTime);
        }
    }

    /**
     * Create or update the bitmap in the queued runnable
     */
    public void postTextureCheck(final int wait) {
        // Coalesces requests: only the first since the counter was last reset posts the task,
        // later ones just raise the count, which onIdle compares to detect requests that arrived
        // during a pass.
        if (pendingPost.getAndIncrement() == 0) {
            DisplayUtil.mainHandler.postDelayed(textureCheckTask, wait);
        }
    }

    final Runnable textureCheckTask = new Runnable() {
        @Override
        public void run() {
            // When detached or paused the pending count is dropped so the next request can post
            // again.
            if (attached && !paused) {
                onIdle();
            } else {
                pendingPost.set(0);
            }
        }
    };

    /**
     * Number of pages behind the current one that keep textures; the remaining desiredTextureCount
     * - prefetchRadius pages are kept ahead.
     */
    private int prefetchRadius = 1;

    /**
     * Decides for one page whether to capture a new screenshot and counts the outcome in stats. A
     * recently invalidated page is left alone for a grace period that grows with its distance from
     * the current page. Captures happen only while no flips or animations run, and once the
     * deadline passes the budget flag makes further pages in the pass skip.
     */
    private void checkPageTexture(int index, TextureCheckStats stats) {
        if (index < 0 || index >= flippableViews.size()) {
            return;
        }

        FlipPage page = renderer.getPage(index);

        LazyPageView view = flippableViews.get(index);
        int indexDistance = index > currentIndex ? index - currentIndex : currentIndex - index;
        // Example: a page two away from the current one gets 60 ms, so an invalidation less than
        // 310 ms old counts as recent and a full-redraw request less than 160 ms old counts as
        // fresh.
        int invalidateTimeLimit = indexDistance * 30;
        int renderTimeLimit = invalidateTimeLimit + 100;

        boolean pageInvalid = view.invalidated && stats.startTime - view.lastInvalidateTime < invalidateTimeLimit + 250;
        boolean needsFullRender = view.needsFullRedraw && stats.startTime - view.lastLargeInvalidateTime < renderTimeLimit;

        // A checked page is inside the texture window again, so any release flag set by eviction
        // is cleared.
        page.released = false;
        // A page that already holds a bitmap is recaptured only if it was invalidated and not too
        // recently; recent ones are counted so the pass is rescheduled.
        if (!page.needsBitmapLoad) {
            if (!view.invalidated) {
                return;
            }
            if (pageInvalid) {
                stats.recentCount++;
                if (needsFullRender) {
                    stats.recentFreshCount++;
                }
                return;
            }
            if (stats.budgetExceeded) {
                stats.skippedCount++;
                return;
            }
            stats.newCount++;
        } else if (indexDistance < 1 || !(needsFullRender || (!view.needsFullRedraw && pageInvalid))) {
            if (stats.budgetExceeded) {
                stats.skippedCount++;
                return;
            }
            stats.reusedCount++;
        } else {
            stats.skippedCount++;
            return;
        }

        DisplayUtil.checkMainThread("FlipTransitionViews:checkPageTexture");
        // Screenshots wait while flips or animations run; the skip is counted so onIdle schedules
        // another pass.
        if (runningFlips.get() == 0 && FlipUtil.getRunningAnimations() == 0) {
            final PageTexture textureBitmap = ScreenshotPool.getInstance(getContext(), pageCacheId).screenshotFromPool(view);
            if (textureBitmap != null) {
                page.setBitmap(textureBitmap);
                view.needsFullRedraw = false;
                view.invalidated = false;
            } else {
                stats.skippedCount++;
            }
        } else {
            stats.skippedCount++;
        }
        // Checked after each page, so the deadline set by reset(12) stops further captures in this
        // pass.
        if (!stats.budgetExceeded) {
            stats.budgetExceeded = System.currentTimeMillis() > stats.deadline;
        }
    }

    @Override
    protected void onIdle() {
        if (paused) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        final TextureCheckStats stats = textureStats;
        // Snapshot of the request count; if requests arrive during the pass the compareAndSet
        // below fails and the task is posted again.
        int pending = pendingPost.get();
        stats.reset(12L);
        int len = flippableViews.size();
        if (hasManyRunningFlips()) {
            return;
        }
        int backEnd = currentIndex - prefetchRadius;
        for (int i = backEnd - 1; i >= 0; i--) {
            FlipPage page = renderer.getPage(i);
            if (!page.needsBitmapLoad && !page.released) {
                page.released = true;
                stats.evictedCount++;
            }
        }

        int frontRadius = desiredTextureCount - prefetchRadius;

        for (int i = currentIndex + frontRadius + 1; i < len; i++) {
            FlipPage page = renderer.getPage(i);
            if (!page.needsBitmapLoad && !page.released) {
                page.released = true;
                stats.evictedCount++;
            }
        }

        // Textures are released even while a flip runs, but captures wait for it to end.
        if (runningFlips.get() > 0) {
            return;
        }

        ScreenshotPool screenshotPool = ScreenshotPool.getInstance(getContext(), pageCacheId);
        // With no pooled bitmaps, or when the renderer lock is not free within 20 ms, the check is
        // retried in 50 ms.
        if (!screenshotPool.hasBitmaps() || !renderer.tryAcquire("checkTextures", 20)) {
            DisplayUtil.postDelayedOnMainThread(50, textureCheckTask);
            return;
        }

        try {
            checkPageTexture(currentIndex, stats);

            int maxRadius = Math.max(prefetchRadius, frontRadius);
            for (int i=1; i<=maxRadius; i++) {
                if (i <= frontRadius) {
                    checkPageTexture(currentIndex + i, stats);
                }
                if (i <= prefetchRadius) {
                    checkPageTexture(currentIndex - i, stats);
                }
            }
            if (runningFlips.get() > 0) {
                return;
            }

            // Reposts while any page was skipped or invalidated too recently, or when new requests
            // came in; otherwise pendingPost returns to zero so the next requestTextureCheck posts
            // again.
            if (stats.hasPendingWork() || !pendingPost.compareAndSet(pending, 0)) {
                DisplayUtil.postDelayedOnMainThread(50, textureCheckTask);
            }
        } finally {
            renderer.release();
        }
    }

    @Override
    protected void onPageChanged(int newPageIndex) {
        LazyPageView view = flippableViews.get(newPageIndex);
        view.needsFullRedraw = false;
        view.invalidated = false;

        super.onPageChanged(newPageIndex);
    }

    /**
     * Jumps straight to a view without a flip: an out-of-range index is clamped and logged,
     * visibility moves to the new view, and every renderer page angle is reset so pages before it
     * lie at 0 and the rest at π. Nothing changes when the index is already current. Must run on
     * the main thread.
     */
    public synchronized void setCurrentViewIndex(int index) {
        DisplayUtil.checkMainThread("setCurrentViewIndex");
        int wantedIndex = index;
        // log any out of range access
        index = Util.clamp(index, 0, flippableViews.size() - 1);
        if (index != wantedIndex) {
            Log.w("flipping", Format.format("Invalid index set in SetCurrentViewIndex (%s). Valid range = 0 - %s. Clamped to %s", wantedIndex, flippableViews.size() - 1, index));
        }
        if (index != currentIndex) {
            flippableViews.get(index).setVisible(true);

            if (currentIndex >= 0 && currentIndex < flippableViews.size()) {
                flippableViews.get(currentIndex).setVisible(false);
            }
            currentIndex = index;
            for (int i = 0; i < index; i++) {
                renderer.getPage(i).setAngle(0);
            }
            for (int i = index; i < flippableViews.size(); i++) {
                renderer.getPage(i).setAngle(3.1415927f);
            }
            refreshPageVisibility();
            FlipUtil.notifyFlipsIdle(this);
        }
    }

    /**
     * Passes true to propagateFlip only for the current page and only while not paused; every
     * other page gets false.
     */
    public void refreshPageVisibility() {
        // enable/disable views as needed
        for (int i=flippableViews.size(); --i>=0;) {
            FlipUtil.propagateFlip(flippableViews.get(i), !paused && i == currentIndex);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final long start = System.currentTimeMillis();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (glView.getMeasuredWidth() != MeasureSpec.getSize(widthMeasureSpec) || glView.getMeasuredHeight() != MeasureSpec.getSize(heightMeasureSpec)) {
            glView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        for (View v : flippableViews) {
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final long start = System.currentTimeMillis();
        super.onLayout(changed, l, t, r, b);
        renderer.acquire("onLayout");
        try {
            if (flippableViews.size() > 0) {
                final int width = r-l;
                final int height = b-t;
                for (int i = flippableViews.size(); --i >= 0; ) {
                    View v = flippableViews.get(i);
                    v.layout(0, 0, width, height);
                    renderer.getPage(i).configure(vertical, viewWidth, viewHeight, viewWidth, viewHeight, 0, 0);
                }

                renderer.getStartPage().configure(vertical, viewWidth, viewHeight, viewWidth, viewHeight, 0, 0);
                renderer.getEndPage().configure(vertical, viewWidth, viewHeight, viewWidth, viewHeight, 0, 0);
            }
        } finally {
            renderer.release();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Example: with 4 children and currentIndex 2 the draw order is 2, 3, 0, 1.
        return (currentIndex + i) % childCount;
    }


    @Override
    protected FlipPage startFlip(FlipUtil.Direction direction, float previousX, float currentX, boolean longClick) {
        // A start is rejected only when canStartFlip says no while a flip is already running.
        if (!canStartFlip() && runningFlips.get() > 0) {
            return null;
        }
        if (flippableViews.isEmpty()) {
            // don't support dragging if there are no views
            return null;
        }
        final LazyPageView flipView = flippableViews.get(currentIndex);
        PageContent child = flipView.child;
        boolean pageFlip = false;
        int targetPageIndex = 0;

        int addedViews = 0;
        if (child != null && child.getPageCount() > 1) {
            int currentPage = child.getCurrentPage();

            // flip within the current view's own pages if possible
            if (direction == FlipUtil.Direction.NEXT && currentPage < child.getPageCount()-1) {
                targetPageIndex = currentPage + 1;
                pageFlip = true;
            } else if (direction == FlipUtil.Direction.PREVIOUS && currentPage > 0) {
                targetPageIndex = currentPage - 1;
                pageFlip = true;
            }

            if (pageFlip) {
                int newLength;
                switch (direction) {
                    case NEXT:
                        newLength = currentIndex + 1;
                        // On the last view there is no slot after it to hold the target page
                        // texture, so a placeholder is appended.
                        if (newLength == flippableViews.size()) {
                            // add a new fake view if we're flipping to the last one
                            View fakePage = new View(getContext());
                            fakePage.setTag("fake");
                            addFlippableView(fakePage, null);
                            addedViews = 1;
                        }
                        renderer.getPage(currentIndex-1).setAngle(0);
                        break;
                    case PREVIOUS:
                        newLength = currentIndex-1;
                        newLength = Math.max(0, newLength); // clamp to a valid index
                        // At currentIndex 0 there is no earlier slot: newLength clamps to 0, a
                        // placeholder is inserted at 0, and addFlippableViewAt shifts currentIndex
                        // to 1, so slot 0 receives the target page texture.
                        if (newLength != currentIndex-1) {
                            // Add a fake view when we flip back
                            View fakePage = new View(getContext());
                            fakePage.setTag("fake");
                            addFlippableViewAt(0, new ViewPageContent(fakePage), null);
                            addedViews = 1;
                        }
                        renderer.getPage(currentIndex).setAngle(3.1415927f);
                        break;
                    default:
                        newLength = currentIndex-1;
                        break;
                }

                // The slot next to the current view gets a render of the child's target page, and
                // the view in that slot is marked up to date so checkPageTexture does not treat it
                // as stale.
                if (newLength < flippableViews.size()) {
                    FlipPage page = renderer.getPage(newLength);
                    PageTexture textureBitmap = ScreenshotPool.getInstance(getContext(), pageCacheId).obtain();
                    textureBitmap.renderPage(child, targetPageIndex);
                    page.setBitmap(textureBitmap);
                    flippableViews.get(newLength).needsFullRedraw = false;
                    flippableViews.get(newLength).invalidated = false;
                }
            }
        }

        int nextViewIndex;

        if (!pageFlip) {
            switch (direction) {
                case NEXT:
                    nextViewIndex = currentIndex + 1;
                    break;
                case PREVIOUS:
                    nextViewIndex = currentIndex -1;
                    break;
                default:
                    nextViewIndex = currentIndex-1;
                    break;
            }
            FlipPage nextPage = renderer.getPage(nextViewIndex);
            // Only a current child with several pages gets the neighbouring view's current page
            // rendered straight into the next renderer page.
            if (pageFlip || child != null) {
                if (pageFlip || child.getPageCount() > 1) {
                    if (nextViewIndex < flippableViews.size() && nextViewIndex >= 0) {
                        LazyPageView view = flippableViews.get(nextViewIndex);
                        // A placeholder neighbour means there is no real page to flip to, so the
                        // flip is refused with haptic feedback.
                        if (view.getChild() != null && view.getChild().getTag() == "fake") {
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            return null;
                        } else {
                            PageTexture textureBitmap = ScreenshotPool.getInstance(getContext(), pageCacheId).obtain();
                            textureBitmap.renderPage(view.child, view.child.getCurrentPage());
                            nextPage.setBitmap(textureBitmap);
                            view.needsFullRedraw = false;
                            view.invalidated = false;
                        }
                    }
                }
            }
        }

        FlipPage flipPage = super.startFlip(direction, previousX, currentX, longClick);
        // A placeholder added above is removed by a one-shot subscription that waits on the main
        // thread for this container's FLIPS_IDLE event and then unsubscribes.
        if (addedViews > 0) {
            FlipUtil.observeFlips().filter(new Func1<FlipUtil.FlipEvent, Boolean>() {
                @Override
                public Boolean call(FlipUtil.FlipEvent event) {
                    return isFlipsIdleFor(event);
                }
                public Boolean isFlipsIdleFor(FlipUtil.FlipEvent event) {
                    return event.view == FlippingContainer.this && event.message == FlipUtil.Message.FLIPS_IDLE;
                }
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoggingSubscriber<FlipUtil.FlipEvent>() {
                        @Override
                        public void onNext(FlipUtil.FlipEvent event) {
                            View view = FlippingContainer.this.findViewWithTag("fake");
                            FlippingContainer.this.removeFlippableView(view);
                            unsubscribe();
                        }
                    });
        }
        return flipPage;
    }

    @Override
    protected int getDesiredNumberOfTextures() {
        // onIdle splits these six textures between the current page, prefetchRadius pages behind
        // and the rest ahead.
        return 6;
    }

    /**
     * Returning true makes isPageFlippable skip its early false for clean views.
     */
    protected boolean pauseFlipping() {
        return true;
    }

    /**
     * Per-pass counters filled by checkPageTexture and read by onIdle; a single instance is
     * reused, so reset must run at the start of every pass.
     */
    class TextureCheckStats {
        long startTime;
        long deadline;
        boolean budgetExceeded;
        int reusedCount;
        int newCount;
        int recentCount;
        int recentFreshCount;
        int skippedCount;
        int evictedCount;

        void reset(long timeBudget) {
            startTime = System.currentTimeMillis();
            deadline = startTime + timeBudget;
            evictedCount = skippedCount = recentFreshCount = recentCount = newCount = reusedCount = 0;
            budgetExceeded = false;
        }

        boolean hasPendingWork() {
            // Skipped pages and pages invalidated too recently still need a capture, so they keep
            // the check rescheduled; new, reused and evicted counts do not.
            return (skippedCount + recentCount + recentFreshCount) > 0;
        }

    }
}
