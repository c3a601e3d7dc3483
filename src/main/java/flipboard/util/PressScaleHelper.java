/*
 * Gives a view a press effect: touch down shrinks it to pressedScale, and release or cancel
 * animates it back to full size. A release that arrives while the shrink is still running is held
 * and played once the shrink ends, so quick taps still show the whole press. Owners forward their
 * touch events to onTouchEvent.
 */
package flipboard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public class PressScaleHelper {

    private final View view;
    private final float pressedScale;
    private final long animDuration;
    /**
     * True only while the shrink animation runs, not for the whole time the finger is down.
     */
    boolean isPressed = false;
    boolean releasePending = false;

    public PressScaleHelper(View view, float pressedScale, long animDuration) {
        this.view = view;
        this.pressedScale = pressedScale;
        this.animDuration = animDuration;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If the press animation is still running, scale back up once it ends
                if (isPressed)
                    releasePending = true;
                else
                    animateUp();
                break;
        }
    }

    private void animateDown() {
        isPressed = true;
        view.animate()
                .scaleX(pressedScale)
                .scaleY(pressedScale)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isPressed = false;
                        // Plays the release that onTouchEvent held back, clearing the flag first.
                        if (releasePending) {
                            releasePending = false;
                            animateUp();
                        }
                    }
                });
    }

    void animateUp() {
        view.animate().scaleX(1f).scaleY(1f).setDuration(animDuration);
    }

}
