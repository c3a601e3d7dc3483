package flipboard.activities;

import flipboard.util.Log;

/**
 * The activity of the settings and account screens; it is a {@link FlipboardActivity}.
 */
public class BaseActivity extends FlipboardActivity {
    /**
     * One log named "activity", shared by every instance of every subclass.
     */
    public static final Log activityLog = Log.getLog("activity");

    /** Gets the result of an activity started with {@link #startActivityForCallback}. */
    public interface ActivityResultListener extends FlipboardActivity.ActivityResultListener {
    }
}
