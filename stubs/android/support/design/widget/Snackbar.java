// Stands in for the design library's Snackbar: a short message bar, with an optional action
// button, shown at the bottom of the nearest CoordinatorLayout or content frame for a while.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Shows and removes its bar at once, with no slide animation, swipe to dismiss, callbacks or
 * dismiss reasons, unlike the design library's Snackbar.
 */
public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static WeakReference<Snackbar> sCurrent;

    private final ViewGroup mTargetParent;
    private final LinearLayout mView;
    private final TextView mMessageView;
    private final Button mActionView;
    private int mDuration;
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent) {
        mTargetParent = parent;
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xFF323232);
        mView.setMinimumHeight((int) (48 * density));
        mView.setElevation(6 * density);
        int pad = (int) (12 * density);
        mMessageView = new TextView(context);
        mMessageView.setTextColor(0xFFFFFFFF);
        mMessageView.setTextSize(14);
        mMessageView.setMaxLines(2);
        mMessageView.setEllipsize(TextUtils.TruncateAt.END);
        mMessageView.setPadding(2 * pad, pad, 2 * pad, pad);
        mView.addView(mMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mActionView = new Button(context);
        mActionView.setVisibility(View.GONE);
        mActionView.setBackground(null);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        mActionView.setTextColor(a.getColor(0, 0xFFFF4081));
        a.recycle();
        mView.addView(mActionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Snackbar snackbar = new Snackbar(parent);
        snackbar.mMessageView.setText(text);
        snackbar.setDuration(duration);
        return snackbar;
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        return setAction(mView.getContext().getText(resId), listener);
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            mActionView.setVisibility(View.GONE);
            mActionView.setOnClickListener(null);
        } else {
            mActionView.setVisibility(View.VISIBLE);
            mActionView.setText(text);
            mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(view);
                    dismiss();
                }
            });
        }
        return this;
    }

    public Snackbar setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public View getView() {
        return mView;
    }

    public void show() {
        Snackbar current = sCurrent != null ? sCurrent.get() : null;
        if (current != null && current != this) {
            current.dismiss();
        }
        sCurrent = new WeakReference<>(this);
        if (mView.getParent() == null) {
            ViewGroup.LayoutParams lp;
            if (mTargetParent instanceof CoordinatorLayout) {
                CoordinatorLayout.LayoutParams clp = new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.gravity = Gravity.BOTTOM;
                lp = clp;
            } else {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            }
            // The bar gets no behavior in a CoordinatorLayout, so it cannot be swiped away and
            // nothing moves aside for it; the design library attaches a swipe-dismiss behavior
            // there.
            mTargetParent.addView(mView, lp);
        }
        // The timer starts as soon as the bar is added; the design library counts the duration
        // only once the show animation has ended.
        sHandler.removeCallbacks(mDismissRunnable);
        if (mDuration != LENGTH_INDEFINITE) {
            int ms = mDuration == LENGTH_SHORT ? SHORT_DURATION_MS : mDuration == LENGTH_LONG ? LONG_DURATION_MS : mDuration;
            sHandler.postDelayed(mDismissRunnable, ms);
        }
    }

    /**
     * Removes the bar at once and notifies no one; the design library animates it out and reports
     * to its callbacks why it was dismissed.
     */
    public void dismiss() {
        sHandler.removeCallbacks(mDismissRunnable);
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        if (sCurrent != null && sCurrent.get() == this) {
            sCurrent = null;
        }
    }
}
