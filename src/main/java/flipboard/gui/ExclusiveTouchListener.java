package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/** A touch listener which handles one "exclusive" gesture at a time from a predefine
 * list of OnTouchListeners. Once an exclusive gesture begins (when {@link OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)}
 * returns true) all other listeners will be cancelled. */
public class ExclusiveTouchListener implements OnTouchListener {

    private OnTouchListener[] listeners;
    private OnTouchListener activeListener;

    public ExclusiveTouchListener(OnTouchListener... listeners) {
        this.listeners = listeners;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motion) {
        // Each new gesture starts with no owner, so every listener gets a chance again.
        if (motion.getAction() == MotionEvent.ACTION_DOWN) {
            activeListener = null;
        }
        if (activeListener == null) {
            for (OnTouchListener l : listeners) {
                // The first listener in array order that claims the event wins; later ones are not
                // asked.
                if (l.onTouch(v, motion)) {
                    activeListener = l;
                    cancelOtherListeners(v, motion);
                    break;
                }
            }
        } else {
            // Once a listener owns the gesture, only it receives events, and what it returns is
            // ignored.
            activeListener.onTouch(v, motion);
        }
        // The gesture is reported as consumed while any listener owns it.
        return activeListener != null;
    }

    /**
     * Listeners that saw the earlier events of this gesture get ACTION_CANCEL so they can reset
     * their state.
     */
    private void cancelOtherListeners(View v, MotionEvent motion) {
        // A copy is used so the caller's event keeps its action, and the copy is recycled
        // afterwards.
        MotionEvent cancel = MotionEvent.obtain(motion);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        for (OnTouchListener l : listeners) {
            if (l != activeListener) {
                l.onTouch(v, cancel);
            }
        }
        cancel.recycle();
    }
}
