package flipboard.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app under Robolectric from its launcher and writes
 * what the screen shows to target/start/screen.png and target/start/views.txt.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {
    @Test
    public void start() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            // The output folder is target/start unless the start.out system property names another
            // one. The first file is the screen image and the second is the view tree.
            File[] written = run.writeScreen(new File(System.getProperty("start.out", "target/start")));
            System.out.println("Screen of " + run.current().getClass().getName() + ": " + written[0] + ", view tree: " + written[1]);
        } finally {
            // Stopping in finally means the run ends even when writing the screen throws.
            run.stop();
        }
    }
}
