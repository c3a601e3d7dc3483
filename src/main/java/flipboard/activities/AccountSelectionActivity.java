/*
 * Shows no screen of its own: it opens the account login flow and hands that flow's result code
 * back to its caller.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

@Deprecated // Just launches AccountLoginActivity
public class AccountSelectionActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no extra present, the login flow opens in login-only mode.
        boolean isLogin = intent.getBooleanExtra("extra_login_only", true);
        boolean openIsInTransition = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // When opened from the briefing, the navigation source is forced to "briefing" and the
        // transition flag is passed on; 9946 is the request code for the login result.
        AccountLoginActivity.launchForResult(
                this,
                isLogin,
                false,
                openIsInTransition ? "briefing" : intent.getStringExtra("extra_nav_from"),
                9946,
                openIsInTransition,
                new kotlin.jvm.functions.Function2<Integer, Intent, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(Integer resultCode, Intent data) {
                        // Passes the login flow's result code to whoever started this activity,
                        // then closes it.
                        setResult(resultCode);
                        finish();
                        return null;
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "account_selection";
    }
}
