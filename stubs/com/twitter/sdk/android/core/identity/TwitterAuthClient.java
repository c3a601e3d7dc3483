// Stand-in for Twitter Kit: authorizes the app with the user's Twitter account through the
// stand-in OAuthActivity and hands the session to the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private final TwitterAuthConfig authConfig;
    private Callback<TwitterSession> pendingCallback;

    public TwitterAuthClient() {
        this.authConfig = Twitter.getInstance().getTwitterAuthConfig();
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        if (activity.isFinishing()) {
            return;
        }
        synchronized (this) {
            if (pendingCallback != null) {
                callback.failure(new TwitterException("Authorize already in progress"));
                return;
            }
            pendingCallback = callback;
        }
        // Always the web flow here, whereas Twitter Kit first tries single sign-on through an
        // installed Twitter app.
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), getRequestCode());
    }

    public int getRequestCode() {
        return authConfig.getRequestCode();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode()) {
            return;
        }
        Callback<TwitterSession> callback;
        synchronized (this) {
            callback = pendingCallback;
            pendingCallback = null;
        }
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(OAuthActivity.EXTRA_TOKEN) != null) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                    data.getStringExtra(OAuthActivity.EXTRA_TOKEN_SECRET));
            TwitterSession session = new TwitterSession(token, data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0L),
                    data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            callback.success(new Result<>(session, null));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
