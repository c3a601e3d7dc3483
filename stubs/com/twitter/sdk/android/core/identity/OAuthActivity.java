// Stand-in for Twitter Kit: the authorization screen. It answers at once with the session that
// a test or a run handed to setSession (RESULT_OK), or with a cancel (RESULT_CANCELED) when none
// was handed. Declare it in the manifest.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

public class OAuthActivity extends Activity {
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_TOKEN_SECRET = "ts";
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_USER_ID = "user_id";

    private static volatile TwitterSession session;

    /** The session the next authorizations answer with; null makes them report a cancel. */
    public static void setSession(TwitterSession twitterSession) {
        session = twitterSession;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwitterSession current = session;
        if (current != null) {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_TOKEN, current.getAuthToken().token)
                    .putExtra(EXTRA_TOKEN_SECRET, current.getAuthToken().secret)
                    .putExtra(EXTRA_SCREEN_NAME, current.getUserName())
                    .putExtra(EXTRA_USER_ID, current.getUserId()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
