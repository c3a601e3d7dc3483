package flipboard.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app's core without a screen, for the rule tests that extend this class: Robolectric's runner
 * with a plain Application, and the core that the manifest's CoreInitializer builds, with the
 * server preferences pointed at a loopback answerer whose answers the test sets. Built once per
 * sandbox, as the app builds it once per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class Core {
    /** Paths the app asked for, with their query, and the form or text body on the next line. */
    private static final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Answers are keyed by path prefix, not by full path.
     */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Android's runtime always has the default handler that the app's logger wraps. */
    @BeforeClass
    public static void installUncaughtExceptionHandler() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
    }

    /** Builds the core on the main thread once; clears the answers of the last test. */
    @Before
    public void startCore() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared for each test, so asked() sees only this test's requests.
        answers.clear();
        asked.clear();
        // The server is static, so it is created once per sandbox and serves every test after.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // A request without a query is recorded as "path?null".
                asked.add(path + "?" + exchange.getRequestURI().getRawQuery() + (sent.isEmpty() ? "" : "\n" + sent));
                String body = null;
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (path.startsWith(answer.getKey())) {
                        body = answer.getValue();
                    }
                }
                // as the app's server marks its answers, which the app checks for static files
                exchange.getResponseHeaders().add("X-Flipboard-Server", "loopback");
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // With no matching answer the reply is 404. A length of -1 sends no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        // The core is built once per sandbox. The preferences are written before initialize() so
        // it reads the loopback URL.
        if (!CoreInitializer.Companion.isInitialized()) {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            app.getSharedPreferences("flipboard_settings", 0).edit()
                    .putString("server_baseurl", url)
                    .putString("adserver_baseurl", url)
                    .commit();
            CoreInitializer.initialize(app);
        }
    }

    /** Runs the main looper, with time for the app's background threads, until the condition holds (20 s at most). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, 20 s in all. Idling runs what the background threads posted
        // to the main thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more, so the test fails if it never held.
        assertTrue(done.getAsBoolean());
    }

    /** What the app asked for under the path prefix since the test started, in order. */
    public static List<String> asked(String pathPrefix) {
        List<String> matching = new ArrayList<>();
        for (String request : asked) {
            if (request.startsWith(pathPrefix)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** The answer to every path that starts with the prefix. */
    public static void answer(String pathPrefix, String body) {
        answers.put(pathPrefix, body);
    }
}
