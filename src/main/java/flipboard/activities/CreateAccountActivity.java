/*
 * Shows no screen of its own: it opens the login flow in account-creation mode and passes that
 * flow's result code back to its caller.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

@Deprecated // Just launches AccountLoginActivity
public class CreateAccountActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean openIsInTransition = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // The second argument is false, so the login flow is not limited to signing in; briefing
        // launches report "briefing" as their source.
        AccountLoginActivity.launchForResult(
                this,
                false,
                false,
                openIsInTransition ? "briefing" : intent.getStringExtra("extra_nav_from"),
                9946,
                openIsInTransition,
                new kotlin.jvm.functions.Function2<Integer, Intent, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(Integer resultCode, Intent data) {
                        // The result code goes back to whoever started this activity, and then it
                        // closes.
                        setResult(resultCode);
                        finish();
                        return null;
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "create_account";
    }
}
