// Stands in for the support library's ViewPropertyAnimatorListenerAdapter: a listener whose
// callbacks do nothing until overridden.
package android.support.v4.view;

import android.view.View;

public class ViewPropertyAnimatorListenerAdapter implements ViewPropertyAnimatorListener {
    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
