package flipboard.activities;

import android.content.pm.ActivityInfo;

/**
 * The item detail screen for items opened from an ad: it keeps the orientation it opened in.
 */
public class DetailActivityStayOnRotation extends DetailActivity {
    @Override
    protected void updateOrientation() {
        // Replaces the rule of FlipboardActivity where phones stay upright and tablets turn.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
