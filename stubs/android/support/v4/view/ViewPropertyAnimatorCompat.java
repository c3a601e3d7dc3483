// Stands in for the support library's ViewPropertyAnimatorCompat: hands on to the framework's
// ViewPropertyAnimator of the view.
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

public final class ViewPropertyAnimatorCompat {
    private final WeakReference<View> mView;

    ViewPropertyAnimatorCompat(View view) {
        mView = new WeakReference<>(view);
    }

    public ViewPropertyAnimatorCompat setDuration(long value) {
        View view = mView.get();
        if (view != null) {
            view.animate().setDuration(value);
        }
        return this;
    }

    public ViewPropertyAnimatorCompat setStartDelay(long value) {
        View view = mView.get();
        if (view != null) {
            view.animate().setStartDelay(value);
        }
        return this;
    }

    public ViewPropertyAnimatorCompat setInterpolator(Interpolator value) {
        View view = mView.get();
        if (view != null) {
            view.animate().setInterpolator(value);
        }
        return this;
    }

    public ViewPropertyAnimatorCompat alpha(float value) {
        View view = mView.get();
        if (view != null) {
            view.animate().alpha(value);
        }
        return this;
    }

    public ViewPropertyAnimatorCompat scaleX(float value) {
        View view = mView.get();
        if (view != null) {
            view.animate().scaleX(value);
        }
        return this;
    }

    public ViewPropertyAnimatorCompat scaleY(float value) {
        View view = mView.get();
        if (view != null) {
            view.animate().scaleY(value);
        }
        return this;
    }

    /**
     * This stub always calls the framework's withLayer, which exists only from API 16, whereas the
     * support library class, on older versions, sets a hardware layer itself and restores the old
     * layer type when the animation ends.
     */
    public ViewPropertyAnimatorCompat withLayer() {
        View view = mView.get();
        if (view != null) {
            view.animate().withLayer();
        }
        return this;
    }

    public ViewPropertyAnimatorCompat setListener(final ViewPropertyAnimatorListener listener) {
        final View view = mView.get();
        if (view != null) {
            if (listener == null) {
                view.animate().setListener(null);
            } else {
                view.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onAnimationStart(view);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onAnimationEnd(view);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        listener.onAnimationCancel(view);
                    }
                });
            }
        }
        return this;
    }

    public void cancel() {
        View view = mView.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public void start() {
        View view = mView.get();
        if (view != null) {
            view.animate().start();
        }
    }
}
