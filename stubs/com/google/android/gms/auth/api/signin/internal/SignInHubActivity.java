// Stand-in for Google Play Services sign-in: the screen where the user picks a Google account.
// It answers at once with the account that a test or a run handed to setAccount (RESULT_OK), or
// with a cancel (RESULT_CANCELED) when none was handed. Declare it in the manifest.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SignInHubActivity extends Activity {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    public static final String EXTRA_STATUS = "googleSignInStatus";
    static final String EXTRA_SCOPES = "scopes";

    private static volatile GoogleSignInAccount account;

    /** The account the next sign-ins answer with; null makes them report a cancel. */
    public static void setAccount(GoogleSignInAccount signInAccount) {
        account = signInAccount;
    }

    public static Intent createSignInIntent(Context context, GoogleSignInOptions options) {
        Intent intent = new Intent(ACTION_SIGN_IN).setClass(context, SignInHubActivity.class);
        if (options != null) {
            String[] scopes = new String[options.getScopes().size()];
            int i = 0;
            for (com.google.android.gms.common.api.Scope scope : options.getScopes()) {
                scopes[i++] = scope.getScopeUri();
            }
            intent.putExtra(EXTRA_SCOPES, scopes);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount signInAccount = account;
        if (signInAccount != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, signInAccount));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.CANCELED, "Sign in cancelled")));
        }
        finish();
    }
}
