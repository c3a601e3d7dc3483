// Stand-in for the Facebook SDK: the login screen. It answers at once with the access token
// that a test or a run handed to setAccessToken (RESULT_OK), or with a cancel (RESULT_CANCELED)
// when none was handed. Declare it in the manifest.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_TOKEN = "com.facebook.access_token";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";

    private static volatile String accessToken;
    private static volatile String userId;

    /** The token the next logins answer with; null makes them report a cancel. */
    public static void setAccessToken(String token, String facebookUserId) {
        accessToken = token;
        userId = facebookUserId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = accessToken;
        if (token != null) {
            Intent result = new Intent()
                    .putExtra(EXTRA_TOKEN, token)
                    .putExtra(EXTRA_USER_ID, userId)
                    .putExtra(EXTRA_PERMISSIONS, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
