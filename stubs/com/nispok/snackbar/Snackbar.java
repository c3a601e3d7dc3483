// Stands in for the nispok Snackbar: a bar of text that slides in at the bottom of a parent view,
// stays for its duration or until swiped away, and slides out.
package com.nispok.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The nispok bar can also carry an action button and report its show and dismiss to an event
 * listener; this stub shows only text, with neither.
 */
public class Snackbar extends LinearLayout {

    private static final long ANIMATION_DURATION = 250;

    private final TextView textView;
    private long duration = 3500;
    private boolean swipeToDismiss = true;
    private boolean dismissed;
    private float downX;
    private boolean swiping;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF323232);
        setClickable(true);
        int padding = dp(16);
        textView = new TextView(context);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(padding, dp(14), padding, dp(14));
        textView.setMaxLines(2);
        addView(textView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(int resId) {
        textView.setText(resId);
        return this;
    }

    /** How long it stays, in milliseconds. */
    public Snackbar duration(long duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
        return this;
    }

    /** Adds the bar at the bottom of the parent, slides it in and starts its time. */
    public void show(ViewGroup parent) {
        ViewGroup.LayoutParams params;
        if (parent instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params = relativeParams;
        } else {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        parent.addView(this, params);
        setAlpha(0);
        post(new Runnable() {
            @Override
            public void run() {
                setTranslationY(getHeight());
                setAlpha(1);
                animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(null).start();
            }
        });
        postDelayed(dismissRunnable, duration + ANIMATION_DURATION);
    }

    /** Slides the bar out and removes it. */
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        removeCallbacks(dismissRunnable);
        animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(Snackbar.this);
                }
            }
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeToDismiss || dismissed) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                if (!swiping && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    swiping = true;
                    // Held while the finger is on it.
                    removeCallbacks(dismissRunnable);
                }
                if (swiping) {
                    setTranslationX(dx);
                    setAlpha(Math.max(0, 1 - Math.abs(dx) / getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping && Math.abs(getTranslationX()) > getWidth() / 3f) {
                    dismissed = true;
                    animate().translationX(Math.signum(getTranslationX()) * getWidth()).alpha(0).setDuration(ANIMATION_DURATION)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (getParent() instanceof ViewGroup) {
                                        ((ViewGroup) getParent()).removeView(Snackbar.this);
                                    }
                                }
                            }).start();
                } else if (swiping) {
                    animate().translationX(0).alpha(1).setDuration(ANIMATION_DURATION).setListener(null).start();
                    postDelayed(dismissRunnable, duration);
                }
                swiping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
