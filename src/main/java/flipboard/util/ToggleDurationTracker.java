/*
 * Predicate that returns its input unchanged while timing how long the value stays true. A
 * false-to-true change calls onStarted, a true-to-false change reports the elapsed milliseconds to
 * onStopped, and a repeated value calls nothing.
 */
package flipboard.util;

import android.os.SystemClock;

import flipboard.toolbox.listeners.Predicate;

public class ToggleDurationTracker implements Predicate {
    /**
     * Interface for listening to changes in a toggle's duration.
     */
    public interface Listener {
        void onStarted();

        void onStopped(long duration);
    }

    private boolean active = false;
    private long activatedAt = 0;
    private final Listener callback;

    public ToggleDurationTracker(Listener callback) {
        this.callback = callback;
    }

    @Override
    public boolean test(boolean value) {
        if (!active && value) {
            // elapsedRealtime is monotonic, so wall-clock changes do not distort the duration.
            activatedAt = SystemClock.elapsedRealtime();
            callback.onStarted();
        } else if (active && !value) {
            long duration = SystemClock.elapsedRealtime() - activatedAt;
            callback.onStopped(duration);
            activatedAt = 0;
        }

        active = value;
        return value;
    }
}
