/*
 * Process-wide flip signals for flipping containers. The notify methods post FlipEvents to one
 * shared static relay, and observeFlips exposes that relay as an rx Observable. Each event records
 * the container's current index and view at the moment it is posted. A separate static counter
 * tracks running animations and never drops below zero. propagateFlip walks a view tree and passes
 * a flipping-allowed flag down it, letting Predicate views change the flag and giving true only to
 * the page being shown.
 */
package flipboard.app.flipping;

import android.view.View;
import android.view.ViewGroup;

import rx.Observable;

import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.events.EventRelay;
import flipboard.toolbox.listeners.Predicate;

public class FlipUtil {

    /**
     * One relay shared by every container, so subscribers can tell events apart by their view
     * field.
     */
    private static final EventRelay<FlipEvent> flipEvents = new EventRelay<>();

    public static Observable<FlipEvent> observeFlips() {
        return flipEvents.events();
    }

    public static void notifyFlipStarted(FlippingContainer view, Direction direction) {
        flipEvents.post(FlipEvent.of(view, Message.FLIP_STARTED, direction));
    }

    public static void notifyFlipWillComplete(FlippingContainer view, Direction direction) {
        flipEvents.post(FlipEvent.of(view, Message.FLIP_WILL_COMPLETE, direction));
    }

    public static void notifyFlipFinished(FlippingContainer view, Direction direction) {
        flipEvents.post(FlipEvent.of(view, Message.FLIP_FINISHED, direction));
    }

    public static void notifyFlipsIdle(FlippingContainer view) {
        // Idle events carry a null direction.
        flipEvents.post(FlipEvent.of(view, Message.FLIPS_IDLE, null));
    }


    /**
     * Shared by every container; no method here increments it.
     */
    private static int runningAnimations = 0;

    public static void onAnimationEnded() {
        DisplayUtil.trace("FlipboardManager:animationEnded");
        endAnimations(1);
    }

    public static void endAnimations(int animations) {
        DisplayUtil.trace("FlipboardManager:animationsEnded");
        // Clamped to zero, so ending more than are running cannot go negative: with 1 running,
        // endAnimations(3) gives -2, then 0.
        runningAnimations -= animations;
        runningAnimations = Math.max(runningAnimations, 0);
    }

    public static void clearRunningAnimations() {
        DisplayUtil.trace("FlipboardManager:clearRunningAnimations");
        runningAnimations = 0;
    }

    public static int getRunningAnimations() {
        DisplayUtil.trace("FlipboardManager:getRunningAnimations");
        return runningAnimations;
    }


    public enum Message {
        FLIP_STARTED,
        FLIP_FINISHED,
        FLIP_WILL_COMPLETE,
        FLIPS_IDLE,
        FLIP_NEXT_TO_LOAD_MORE
    }

    public enum Direction {
        NEXT,
        PREVIOUS
    }

    public static class FlipEvent {
        public Message message;
        public FlippingContainer view;
        public Direction direction;
        public int index;
        public LazyPageView page;

        private FlipEvent(Message message) {
            this.message = message;
        }

        public static FlipEvent of(FlippingContainer view, Message message, Direction direction) {
            FlipEvent e = new FlipEvent(message);
            e.view = view;
            e.direction = direction;
            // Index and page are captured when the event is posted, not when a subscriber handles
            // it.
            e.index = view.getCurrentViewIndex();
            e.page = view.getCurrentView();
            return e;
        }
    }

    public static void propagateFlip(View v, boolean flippingAllowed) {
        if (v instanceof Predicate) {
            Predicate l = (Predicate) v;
            // A Predicate view can change the flag for itself and for its whole subtree.
            flippingAllowed = l.test(flippingAllowed);
        }

        if (v instanceof FlippingContainer) {
            FlippingContainer vg = (FlippingContainer) v;
            // IndexOffset is used to determine which flippable views should receive user events. We don't want to send
            // tap events to one that the user isn't even looking at.
            int indexOffset = -vg.getCurrentViewIndex();
            for (LazyPageView flipView : vg.getFlippableViews()) {
                propagateFlip((View) flipView, flippingAllowed && indexOffset == 0);
                indexOffset++;
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                View child = vg.getChildAt(i);
                propagateFlip(child, flippingAllowed);
            }
        }
    }
}
