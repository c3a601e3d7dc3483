// Stands in for the maker's bottom-sheet library: a FrameLayout whose first child is the content and
// which shows a sheet view over it from the bottom, peeked or expanded, dragged, tapped away or dismissed.
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 300;

    private final Set<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    private final Set<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();
    private View dimView;
    private View sheetView;
    private c defaultViewTransformer;
    private c viewTransformer;
    private State state = State.HIDDEN;
    private float sheetTranslation;
    private float peekSheetTranslation = -1;
    private boolean shouldDimContentView = true;
    private boolean expandWhenShown;
    private boolean showStarted;
    private Animator currentAnimator;

    private int touchSlop;
    private float minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean downInSheet;
    private boolean dragging;

    public BottomSheetLayout(Context context) {
        super(context);
        init(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0);
    }

    /** Shows the sheet view with no view transformer of its own (the default one applies). */
    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /**
     * Shows the sheet view from the bottom, peeked if it is taller than the peek translation and
     * expanded otherwise. A sheet already showing is dismissed first.
     */
    public void showWithSheetView(final View sheetView, final c viewTransformer) {
        if (state != State.HIDDEN) {
            dismissSheet(new Runnable() {
                @Override
                public void run() {
                    showWithSheetView(sheetView, viewTransformer);
                }
            });
            return;
        }
        this.viewTransformer = viewTransformer;
        expandWhenShown = false;
        showStarted = false;
        FrameLayout.LayoutParams params;
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        if (given == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params = new FrameLayout.LayoutParams(given.width, given.height);
        }
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (shouldDimContentView) {
            dimView.setAlpha(0);
            addView(dimView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.sheetView = sheetView;
        sheetTranslation = 0;
        // Kept out of sight until the first layout tells its height.
        sheetView.setVisibility(View.INVISIBLE);
        addView(sheetView, params);
        setState(State.PREPARING);
    }

    /** Opens the sheet as far as it goes. */
    public void a() {
        if (sheetView == null) {
            return;
        }
        if (state == State.PREPARING && !showStarted) {
            expandWhenShown = true;
            return;
        }
        animateTo(getMaxSheetTranslation(), State.EXPANDED, null);
    }

    /** Slides the sheet out, removes it and tells the dismissed listeners. */
    public void dismissSheet() {
        dismissSheet(null);
    }

    private void dismissSheet(final Runnable afterDismiss) {
        if (state == State.HIDDEN || sheetView == null) {
            return;
        }
        animateTo(0, null, new Runnable() {
            @Override
            public void run() {
                View sheet = sheetView;
                sheetView = null;
                removeView(sheet);
                removeView(dimView);
                viewTransformer = null;
                setState(State.HIDDEN);
                for (OnSheetDismissedListener listener : dismissedListeners) {
                    listener.onDismissed(BottomSheetLayout.this);
                }
                if (afterDismiss != null) {
                    afterDismiss.run();
                }
            }
        });
    }

    /** How much of the sheet shows when peeked; 0 or less gives the default, half this layout's height. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    /** The view transformer for sheets shown without one of their own; null for none. */
    public void setDefaultViewTransformer(c defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    /** Removes a dismissed listener. */
    public void b(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    /** Whether a sheet is shown (peeked, expanded or on its way in). */
    public boolean d() {
        return state != State.HIDDEN;
    }

    private void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (OnSheetStateChangeListener listener : stateListeners) {
            listener.onSheetStateChanged(state);
        }
    }

    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != sheetView && child != dimView) {
                return child;
            }
        }
        return null;
    }

    private float getMaxSheetTranslation() {
        return sheetView == null ? 0 : Math.min(sheetView.getHeight(), getHeight());
    }

    private float getPeekTranslation() {
        float peek = peekSheetTranslation > 0 ? peekSheetTranslation : getHeight() / 2f;
        return Math.min(peek, getMaxSheetTranslation());
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView == null) {
            return;
        }
        sheetView.setTranslationY(sheetView.getHeight() - translation);
        float max = getMaxSheetTranslation();
        float peek = getPeekTranslation();
        if (max <= 0 || peek <= 0) {
            return;
        }
        c transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        View content = getContentView();
        if (transformer != null && content != null) {
            transformer.transformView(translation, max, peek, this, content);
        }
        if (shouldDimContentView && dimView.getParent() == this) {
            float dim = transformer != null ? transformer.a(translation, max, peek, this, content)
                    : BaseViewTransformer.MAX_DIM_ALPHA * translation / max;
            dimView.setAlpha(dim);
        }
    }

    private void animateTo(float target, final State endState, final Runnable after) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentAnimator == animator) {
                    currentAnimator = null;
                }
                if (canceled) {
                    return;
                }
                if (endState != null) {
                    setState(endState);
                }
                if (after != null) {
                    after.run();
                }
            }
        });
        currentAnimator = animator;
        animator.start();
    }

    private void settle(float velocityY) {
        float max = getMaxSheetTranslation();
        float peek = getPeekTranslation();
        boolean canPeek = peek < max;
        if (velocityY < -minFlingVelocity * 8 || (canPeek && sheetTranslation > (peek + max) / 2) || (!canPeek && sheetTranslation > max / 2)) {
            animateTo(max, State.EXPANDED, null);
        } else if (velocityY > minFlingVelocity * 8 || sheetTranslation < (canPeek ? peek : max) / 2) {
            dismissSheet();
        } else {
            animateTo(canPeek ? peek : max, canPeek ? State.PEEKED : State.EXPANDED, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView == null) {
            return;
        }
        if (state == State.PREPARING) {
            if (showStarted) {
                return;
            }
            // The first layout after showWithSheetView tells the sheet's height: it slides in.
            showStarted = true;
            setSheetTranslation(0);
            sheetView.setVisibility(View.VISIBLE);
            float max = getMaxSheetTranslation();
            float peek = getPeekTranslation();
            if (expandWhenShown || peek >= max) {
                animateTo(max, State.EXPANDED, null);
            } else {
                animateTo(peek, State.PEEKED, null);
            }
        } else if (currentAnimator == null) {
            setSheetTranslation(state == State.EXPANDED ? getMaxSheetTranslation() : Math.min(sheetTranslation, getMaxSheetTranslation()));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sheetView == null || state == State.PREPARING) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTranslation = sheetTranslation;
                dragging = false;
                downInSheet = ev.getY() >= getHeight() - sheetTranslation
                        && ev.getX() >= sheetView.getLeft() && ev.getX() <= sheetView.getRight();
                // A touch on the content around the sheet is ours: it taps the sheet away.
                return !downInSheet;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    if (state == State.EXPANDED && (dy < 0 || canScrollUp(sheetView, ev.getX() - sheetView.getLeft(), ev.getY() - sheetView.getY()))) {
                        // The sheet's content scrolls instead.
                        return false;
                    }
                    startDrag(ev);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        downY = ev.getY();
        downTranslation = sheetTranslation;
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
    }

    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float childX = x - child.getLeft() - child.getTranslationX();
                float childY = y - child.getTop() - child.getTranslationY();
                if (child.getVisibility() == View.VISIBLE && childX >= 0 && childY >= 0
                        && childX < child.getWidth() && childY < child.getHeight()) {
                    return canScrollUp(child, childX, childY);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (sheetView == null || state == State.PREPARING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downInSheet && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(ev);
                }
                if (dragging) {
                    velocityTracker.addMovement(ev);
                    float translation = downTranslation - (ev.getY() - downY);
                    setSheetTranslation(Math.max(0, Math.min(getMaxSheetTranslation(), translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    settle(velocityTracker.getYVelocity());
                } else if (!downInSheet && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    dismissSheet();
                }
                return true;
            default:
                return true;
        }
    }
}
