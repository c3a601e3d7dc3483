package flipboard.app.flipping;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Util;

/**
 * Base for a page strip that flips pages on a GL surface as the user drags. Subclasses supply the
 * pages, textures and idle handling.
 */
public abstract class FlipView2 extends FrameLayout {
    /** Whether we are displaying a vertical strip of pages. */
    protected final boolean vertical;
    /** Renderer used to render the pages and animate the flips. */
    protected FlipRenderer renderer;
    /** GLSurfaceView used to show flips. */
    protected GLSurfaceView glView;


    /** Width of this view. */
    protected int viewWidth;
    /** Height of this view. */
    protected int viewHeight;

    /** The timestamp of the last time when the user touched the screen. */
    protected long lastTouchTime;
    /** The timestamp of the last time this view was shown. */
    protected long lastAnimationTime;
    /** The timestamp of the last time a flip was started. */
    protected long lastFlipTime;

    /** Vertical or horizontal offset from the middle where the tap or earlier flip animation/drag
     * started. */
    protected float flipOffset;
    /** Left-over vertical or horizontal offset after the flip is complete. When the touch start
     * offset is greater than half the view height or width, only the remaining fraction of the
     * finger touch (from the middle to the flip start offset) is represented by the flip
     * animation state. */
    protected float flipRemainder;
    /** The angular speed of the current flip animation/drag. */
    protected float flipVelocity;
    /** The angle of the current flip animation in radians. */
    protected float flipAngle;
    /** The angle of the previous step in the current flip animation/drag. */
    protected float previousAngle;
    /** The position where the current touch went down. */
    protected float downX, downY;
    /** The last offset of the finger from the middle of the view along the flip axis. */
    private float touchOffset;
    /** True when the current flip animation or drag is for a flip that was started at a beginning
     / end boundary. */
    protected boolean atEdge;
    /** The direction of the current flip animation/drag. */
    protected FlipUtil.Direction direction;

    /** Copied into each page when its flip starts. */
    protected int pageDuration;
    /** Minimum touch distance between a touch down event and a move event that is interpreted
     *  as the start of a drag, in pixels. */
    protected final int touchSlop;
    /** How far a sideways drag goes before the gesture is left to the children: three touch slops. */
    protected final int cancelDistance;
    /**
     * Index of the page on screen. A NEXT flip turns this page; a PREVIOUS flip turns the page at
     * currentIndex - 1.
     */
    protected int currentIndex;
    /** Index step between two adjacent pages in this view. */
    public int pageStep;

    /** Cleared when a flip starts; while cleared, touch events drive the flip directly. */
    protected boolean flipAllowed = true;

    /** Whether flipping back past the first page triggers a refresh. */
    protected boolean flipToRefreshEnabled = true;

    /** Number of flips that are currently running. */
    protected AtomicInteger runningFlips = new AtomicInteger();

    /** Detects long presses, which leave the gesture to the children. */
    private final GestureDetector gestureDetector;

    /**
     * Fixed at construction: 550 ms for vertical strips, 350 ms for horizontal ones.
     */
    private final int flipDuration;

    public FlipView2(Context context, boolean vertical, Drawable frontDrawable, Drawable backDrawable) {
        super(context);
        this.vertical = vertical;
        // Resets the shared FlipUtil counter, which affects every flip view in the process.
        FlipUtil.clearRunningAnimations();

        // initialize content view
        glView = new GLSurfaceView(context) {
            // Not opaque, so the translucent surface is composited over what lies behind it.
            @Override
            public boolean isOpaque() {
                return false;
            }
        };
        addView(glView);
        // RGBA8888 with a 16-bit depth buffer and no stencil. The alpha channel is needed for the
        // translucent surface set next.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Puts the GL surface above the window so it can draw over the sibling views.
        glView.setZOrderOnTop(true);
        // create the renderer and start the render loop
        renderer = new FlipRenderer(this, context, vertical, frontDrawable, backDrawable);
        glView.setRenderer(renderer);
        // Set after setRenderer. By default, 4 page textures.
        renderer.setTextureBudget(getDesiredNumberOfTextures());
        // Frames are drawn only after requestRender(), not continuously.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // initialize parameters
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        cancelDistance = touchSlop * 3;

        // initialize variables
        currentIndex = 0;
        pageStep = 1;

        if (vertical) {
            flipDuration = 550;
        } else {
            flipDuration = 350;
        }

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // Stays true until the next ACTION_DOWN. Until then this view neither intercepts
                // nor drives flips.
                longPressed = true;
            }
        });
    }


    protected abstract View getNextView();

    public abstract int getNumberOfPages();

    protected abstract View getPreviousView();

    public int getCurrentViewIndex() {
        return currentIndex;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector must see every event, including intercepted ones, or it cannot detect a
        // long press.
        gestureDetector.onTouchEvent(event);

        return interceptTouch(event);
    }

    protected boolean interceptTouch(MotionEvent event) {
        lastTouchTime = SystemClock.elapsedRealtime();
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Once a long press has been detected, the rest of the gesture is left to the children.
        if (action == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        if (longPressed) {
            return false;
        }
        // If there are no pages in this view, we don't want to consume this event.
        final FlipPage page = renderer.getPage(currentIndex);
        // No page loaded at the current index: let the children have the event.
        if (page == null) return false;
        // Gestures with more than one touch point are not flips.
        if (event.getPointerCount() > 1) {
            return false;
        }
        switch (action) {
            default:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                touchOffset = getTouchOffset(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Refuses a new flip only while other flips are still running and the subclass
                // says it cannot start one.
                if (!canStartFlip() && runningFlips.get() > 0) {
                    return false;
                }
                float delta;
                float deltaCross;
                if (vertical) {
                    // Delta is positive when the finger moves up or left, which means a flip to
                    // the next page.
                    delta = downY - event.getY();
                    deltaCross = downX - event.getX();
                } else {
                    delta = downX - event.getX();
                    deltaCross = downY - event.getY();
                }
                final float dragDistance = Math.abs(deltaCross);
                // A mostly sideways drag longer than three touch slops counts as a scroll for the
                // children. Setting longPressed gives them the rest of the gesture.
                if (dragDistance > getCancelDistance() && dragDistance > Math.abs(delta)) {
                    longPressed = true;
                    return false;
                } else if (delta > touchSlop) {
                    // Called for its side effects only; the result is discarded. The same applies
                    // to getPreviousView() below.
                    getNextView();
                    if (flipTo(FlipUtil.Direction.NEXT, event.getX(), event.getY()) != null) {
                        handleTouchEvent(event);
                    }
                } else if (delta < -touchSlop) {
                    getPreviousView();
                    if (flipTo(FlipUtil.Direction.PREVIOUS, event.getX(), event.getY()) != null) {
                        handleTouchEvent(event);
                    }
                } else {
                    // Within the slop: track the finger so the flip starts from its latest
                    // position rather than from the down point.
                    touchOffset = getTouchOffset(event);
                    return false;
                }
                return true;
        }
        return false;
    }

    protected FlipPage flipTo(FlipUtil.Direction direction, float downX, float downY) {
        return startFlip(direction, downX, downY, false);
    }

    /**
     * Three times the touch slop. The sideways drag must pass this before the gesture goes to the
     * children.
     */
    protected int getCancelDistance() {
        return cancelDistance;
    }

    /** Whether a subclass holds the pages still; a held view starts no flip while others run. */
    protected boolean isFlipLocked() {
        return false;
    }

    protected boolean canStartFlip() {
        return !isFlipLocked();
    }

    protected boolean isPageFlippable(FlipPage page, int currentIndex) {
        // Only in-range indices that still need a bitmap get a new texture.
        return currentIndex >= 0 && currentIndex < getNumberOfPages() && page.needsBitmapLoad;
    }

    protected void onPageChanged(int currentIndex) {
    }

    protected void onAllFlipsDone() {
        FlipUtil.notifyFlipsIdle((FlippingContainer) this);
    }

    /**
     * Can be called off the main thread. The counter is decremented on the main thread, so
     * onAllFlipsDone runs there once the last flip ends.
     */
    public void onFlipFinished(FlipPage flippedPage) {
        DisplayUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (runningFlips.decrementAndGet() == 0) {
                    onAllFlipsDone();
                }
            }
        });
        if (!flippedPage.flipBackwards) {
            renderer.setShowingBack(false);
        }
        scheduleIdleCheck();
    }

    public void scheduleIdleCheck() {
        // Skipped within 350 ms of onShown(). onShown posts its own check after that delay.
        if (System.currentTimeMillis() < lastAnimationTime + 350L) {
            return;
        }

        DisplayUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onIdle();
            }
        });
    }

    protected abstract void onIdle();

    protected FlipPage prepareFlipPage(int flipIndex) {
        FlipPage flipPage = renderer.getPage(flipIndex);
        // Pages in snapshot mode keep their current bitmap.
        if (flipPage != null && !flipPage.snapshotMode) {
            if (isPageFlippable(flipPage, flipIndex)) {
                PageTexture bitmap = getPageAt(flipIndex);
                if (bitmap != null) {
                    flipPage.setBitmap(bitmap);
                    onPageChanged(flipIndex);
                }
            }
        }
        return flipPage;
    }

    public void setFlipAllowed(boolean flipAllowed) {
        // Always stores true; the argument is not used.
        this.flipAllowed = true;
    }

    float getTouchOffset(MotionEvent event) {
        final float center;
        final float eventDist;
        if (vertical) {
            // Integer division: with an odd size, the center rounds down. For example, a height of
            // 801 gives a center of 400.
            center = viewHeight / 2;
            eventDist = event.getY();
        } else {
            center = viewWidth / 2;
            eventDist = event.getX();
        }
        // Signed distance from the middle along the flip axis. Negative values are above or left
        // of the center.
        return eventDist - center;
    }

    public boolean isVertical() {
        return vertical;
    }


    public long getLastFlipTime() {
        return lastFlipTime;
    }

    public abstract View getCurrentView();

    public abstract PageTexture getPageAt(int index);

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            final int width = right - left;
            final int height = bottom - top;
            glView.layout(0, 0, width, height);
            viewWidth = width;
            viewHeight = height;
        }
        // Size changes while paused do not reach the renderer, even though the new size is still
        // recorded.
        if (!paused && changed) {
            renderer.markSizeChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // Before a flip starts, or after a long press, events go through the intercept path. Once
        // a flip has started, they drive the page directly.
        if (longPressed || flipAllowed) {

            if (!interceptTouch(event) && longPressed) {
                return false;
            }
        } else {
            handleTouchEvent(event);
        }
        return true;
    }

    protected boolean longPressed;

    protected void handleTouchEvent(MotionEvent event) {
        // Holds the renderer lock only while looking up the page, not for the whole angle
        // calculation.
        renderer.acquire("onTouchEvent");
        FlipPage page;
        try {
            if (direction == FlipUtil.Direction.NEXT) {
                page = renderer.getPage(currentIndex);
            } else {
                page = renderer.getPage(currentIndex - 1);
            }
        } finally {
            renderer.release();
        }
        if (page == null) {
            Log.w("Flipping", "No valid page in onTouchEvent, this is probably a bug.");
            return;
        }

        // get the offset if we are touching
        boolean equals = false;
        float offset = 0.0f;
        // calculate the angle if we are touching or the user lets go
        if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
            page.setFlipping(true);
            offset = getTouchOffset(event);
            equals = touchOffset == offset;
            if (!equals) {
                final float calcOffset;
                touchOffset = offset;
                // map the finger position onto the cosine of the flip angle
                calcOffset = flipOffset - touchOffset + flipRemainder;
                if (direction == FlipUtil.Direction.NEXT) {
                    offset = calcOffset - Math.abs(flipOffset);
                } else {
                    offset = calcOffset + Math.abs(flipOffset);
                }
                offset = offset / Math.abs(flipOffset);
                offset = Util.clamp(offset, -1.0f, 1.0f);
                offset = (float) Math.acos(offset);
            }
        }

        if (!equals && (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction())) {
            // Velocity is the change in angle this step plus a tenth of the previous velocity,
            // which smooths jitter.
            flipVelocity = offset - previousAngle + flipVelocity / 10f;
            if (atEdge) {
                final float dirDamping;
                // dampen the drag while pulling past the first or last page
                if (direction == FlipUtil.Direction.PREVIOUS) {
                    // Past the first page, damping grows with the angle. At 1 radian, the velocity
                    // is divided by 2.1.
                    dirDamping = (1.0f + flipAngle * 1.1f);
                } else {
                    dirDamping = (float) (4.455751918948772 - flipAngle);
                }
                flipVelocity /= dirDamping;
            }
            flipAngle += flipVelocity;
            if (atEdge) {
                // don't let the page flip too far past the edge
                if (direction == FlipUtil.Direction.NEXT) {
                    // A NEXT flip past the last page cannot go below 100 degrees, so the page
                    // never turns fully over.
                    flipAngle = (float) Math.max(flipAngle, 100f * Math.PI / 180f);
                } else {
                    flipAngle = (float) Math.min(flipAngle, 1.427996660722633);
                }
            }
            page.setAngle(flipAngle);
            previousAngle = offset;
        }


        // release the page once the gesture ends
        if (!longPressed && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) return;
        if (atEdge) {
            if (direction == FlipUtil.Direction.NEXT) {
                // At an edge, the release velocity is fixed so the page springs back. For NEXT,
                // 0.1 returns toward pi.
                flipVelocity = 0.1f;
                // pulled far enough past the last page: load more
                if (renderer.getEndPage().visible && flipAngle < FlipSpriteUp.flipThreshold) {
                    onFlipToLoadMore();
                }
            } else {
                flipVelocity = -0.1f;
                // pulled far enough past the first page: refresh
                if (flipToRefreshEnabled && flipAngle > FlipSpriteDown.flipThreshold) {
                    onFlipToRefresh();
                }
            }
        }
        // A release with no movement still gets a small push back toward the starting side, so the
        // page does not stay half-turned.
        if (flipVelocity == 0 && !atEdge) {
            if (direction == FlipUtil.Direction.NEXT) {
                flipVelocity = -0.006f;
            } else {
                flipVelocity = +0.006f;
            }
        }

        // Hands the animation over to the page with the computed velocity.
        page.startFlip(direction, true, flipVelocity);
        page.setFlipping(false);
        glView.requestRender();
    }

    protected void onFlipToRefresh() {
    }

    protected void onFlipToLoadMore() {
    }

    public abstract void onFlipStarted(FlipUtil.Direction direction);

    public abstract void onFlipCompleted(FlipUtil.Direction direction);

    protected FlipPage startFlip(final FlipUtil.Direction direction, float oX, float oY, boolean snapshotMode) {
        FlipUtil.notifyFlipStarted((FlippingContainer) this, direction);

        int flipIndex, nextFlipIndex;
        switch (direction) {
            case NEXT:
                // calc the next index of the next page
                flipIndex = currentIndex;
                nextFlipIndex = currentIndex + 1;
                // At the last page, a NEXT flip becomes an overscroll that can trigger load-more.
                atEdge = currentIndex == getNumberOfPages()-1;

                // NEXT flips start flat at pi; PREVIOUS flips start at 0.
                flipAngle = previousAngle = (float) Math.PI;
                flipVelocity = 0.0f;
                break;
            case PREVIOUS:
                flipIndex = currentIndex - 1;
                atEdge = currentIndex == 0;

                flipAngle = previousAngle = 0.0f;
                flipVelocity = 0.0f;
                nextFlipIndex = currentIndex;
                break;
            default:
                flipIndex = -1;
                nextFlipIndex = -1;
                break;
        }

        // Haptic tick when the flip starts at the first or last page.
        if (atEdge) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        FlipPage flipPage;
        if (!snapshotMode) {
            flipPage = prepareFlipPage(flipIndex);
            prepareFlipPage(nextFlipIndex);
        } else {
            flipPage = renderer.getPage(flipIndex);
        }

        if (flipPage == null) {
            return null;
        }

        renderer.setShowingBack(true);
        // The page receives pageDuration through its lastPageIndex field.
        int lastPageIndex = pageDuration;

        // Cleared here, so the following touch events go to handleTouchEvent.
        flipAllowed = false;

        final float viewSize;
        final float dist;
        if (vertical) {
            viewSize = viewHeight / 2;
            dist = oY;
        } else {
            viewSize = viewWidth / 2;
            dist = oX;
        }
        float startOffset = dist - viewSize;

        // The start offset is clamped to half the view. For example, with width 800, viewSize is
        // 400: a touch at x=500 gives 100, which becomes flipOffset 200 and flipRemainder -100.
        float extraOffset = Util.clamp(startOffset, -viewSize, viewSize);
        // Flip around an offset of at least a quarter of the view size.
        if (extraOffset >= 0) {
            flipOffset = extraOffset;
            flipOffset = Math.max(flipOffset, viewSize / 2.0f);
        } else {
            flipOffset = extraOffset;
            flipOffset = Math.min(flipOffset, viewSize / -2.0f);
        }
        flipRemainder = extraOffset - flipOffset;
        this.direction = direction;

        lastFlipTime = System.currentTimeMillis();
        // Start the flip.
        if (!flipPage.linkedFlip) {
            runningFlips.incrementAndGet();
            flipPage.linkedFlip = true;
        }
        flipPage.setFlipping(true);
        // Reset so the page's draw state starts fresh for this flip.
        flipPage.drawCount = 0;
        flipPage.lastPageIndex = lastPageIndex;
        flipPage.needsLayout = false;
        flipPage.setAngle(flipAngle);

        return flipPage;
    }

    public FlipRenderer getRenderer() {
        return renderer;
    }

    public int getRunningFlips() {
        return runningFlips.get();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        // Reports no transparent region to the parent.
        return true;
    }

    protected final boolean hasManyRunningFlips() {
        // More than three flips at once counts as many.
        return runningFlips.get() > 3;
    }

    protected int getDesiredNumberOfTextures() {
        return 4;
    }

    public void setShouldHaveFlipToRefresh(boolean shouldHaveFlipToRefresh) {
        this.flipToRefreshEnabled = shouldHaveFlipToRefresh;
    }

    protected boolean paused;

    public void onShown() {
        paused = false;
        lastAnimationTime = System.currentTimeMillis();
        resumeFlipping();
        // Runs the idle check once the 350 ms guard in scheduleIdleCheck has passed.
        DisplayUtil.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleIdleCheck();
            }
        }, 350L);
    }

    public void onHidden() {
        paused = true;
        pauseFlipping();
    }

    /**
     * Releases the bitmaps and stops flipping.
     */
    private void pauseFlipping() {
        // Pause the GLSurfaceView first so that onDrawFrame() won't get
        // called.
        glView.onPause();

        // Release the bitmaps and stop every page from flipping.
        renderer.acquire("onPause");
        try {
            renderer.setShowingBack(false);
            renderer.releaseBitmaps();
            if (renderer.getPageCount() > 0) {
                // Starts at -1, so the page before index 0 is also cleared.
                for (int i = -1; i < renderer.getPageCount(); i++) {
                    FlipPage p = renderer.getPage(i);
                    p.setFlipping(false);
                }
            }
        } finally {
            renderer.release();
        }

    }

    /**
     * Resumes rendering and marks all pages for a bitmap reload.
     */
    private void resumeFlipping() {
        glView.onResume();
        renderer.acquire("onResume");
        renderer.allowBitmaps();

        try {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                FlipPage page = renderer.getPage(i);
                // Every page is reloaded after resume, because the bitmaps were released on pause.
                page.needsBitmapLoad = true;
            }
        } finally {
            renderer.release();
        }
    }

    public void pauseRendering() {
        glView.onPause();
    }
}
