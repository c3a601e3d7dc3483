package flipboard.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Hands a link to the app's URL handler as Android delivers it and returns the screen it opens. */
final class DeepLinks {
    private DeepLinks() {
    }

    /** The intent the handler started (from the activity or the application), after the looper ran; null if none. */
    static Intent handle(Intent link) {
        // setup() runs create, start and resume, so the handler has processed the link before
        // polling starts.
        Activity handler = Robolectric.buildActivity(flipboard.service.FlipboardUrlHandler.class, link).setup().get();
        Intent started = null;
        // The handler may start its screen after background work, so this polls for up to 10
        // seconds and returns null if nothing starts by then.
        long deadline = System.currentTimeMillis() + 10_000;
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // A screen may be started from either the activity or the application context, so both
            // are checked.
            started = shadowOf(handler).getNextStartedActivity();
            if (started == null) {
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (started == null) {
                try {
                    // The pause gives background threads time to post their work before the next
                    // drain of the main looper.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // This keeps the interrupt flag set; the loop still runs on until the
                    // deadline.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return started;
    }
}
