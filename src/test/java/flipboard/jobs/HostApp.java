package flipboard.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import flipboard.app.AppRun;

/**
 * What the companion (host) app does from outside: it broadcasts its signed-in user to the
 * app's SstreamBroadcastReceiver, as Android delivers it to the manifest's receiver. Also the
 * sample account's sign-in through the app's own sign-in call, and the server calls of another
 * reader's app.
 */
final class HostApp {
    static final String EMAIL = "reader@example.org";
    static final String PASSWORD = "reader-pass";

    private HostApp() {
    }

    /** Lets the started app settle, then signs the sample account in through the app's own sign-in call; waits until it is signed in. */
    static void signInSample(AppRun run) {
        run.settle();
        // The sign-in call answers asynchronously through this callback, so the result is taken
        // from the user's state in the wait below and not from the callback.
        flipboard.service.FlipboardManager.getInstance().login(EMAIL, PASSWORD, true, (manager, message, arg) -> { });
        if (!waitFor(() -> flipboard.service.FlipboardManager.getInstance().getUser().isLoggedIn())) {
            throw new AssertionError("sign-in failed");
        }
    }

    /** The host's user-sync broadcast with the account's uid, tuuid, service and news categories; waits until the app synced the account. */
    static long signIn(AppRun run, String email, String name) {
        long uid = run.server.createAccount(email, "host-pass", name);
        // Naming the receiver's class sends the broadcast straight to it, as Android delivers it
        // to the manifest's receiver. The uid travels as a string extra.
        Intent sync = new Intent().setClassName(run.app.getPackageName(), "flipboard.sstream.SstreamBroadcastReceiver")
                .putExtra("uid", String.valueOf(uid))
                .putExtra("tuuid", "host-tuuid-" + uid)
                .putExtra("logged_in_to_service", "flipboard")
                .putExtra("sync_categories", true)
                .putStringArrayListExtra("news_stream_categories", new java.util.ArrayList<>(java.util.Arrays.asList("Sports", "Food")));
        run.app.sendBroadcast(sync);
        // The wait is on the "flipboard" account showing up on the user, because the sync runs
        // after the broadcast returns.
        if (!waitFor(() -> flipboard.service.FlipboardManager.getInstance().getUser().getAccountForService("flipboard") != null)) {
            throw new AssertionError("the app did not take the host's user");
        }
        return uid;
    }

    /** A call to the server as another reader's app makes it (the form POSTed when not null); the answer's body. */
    static String read(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null form leaves the request a GET. Writing to the output stream turns it into a POST.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a refused call fails the test instead of
        // returning an error body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, with time for the background threads and the server, until the condition holds (20 s at most). */
    static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs every task queued on the main looper, including results that background
            // threads posted there, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Polling every 50 ms gives about 400 checks in the 20 s.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is kept for the caller, and false makes the caller's
                // assertion fail.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last pass catches a condition that came true during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
