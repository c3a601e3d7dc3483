// Stand-in for Google Play Services sign-in: the entry points of the Auth API.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // The options registered on the client are ignored and null is passed, so the intent
            // carries no scopes; Play Services builds this intent from the options given for
            // GOOGLE_SIGN_IN_API.
            return SignInHubActivity.createSignInIntent(client.getContext(), null);
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // The stand-in keeps no session between sign-ins: each sign-in answers with the
            // account handed to SignInHubActivity, so signing out only reports success.
            return new PendingResult<Status>() {
                @Override
                public Status await() {
                    return Status.RESULT_SUCCESS;
                }
            };
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            GoogleSignInAccount account = data.getParcelableExtra(SignInHubActivity.EXTRA_ACCOUNT);
            if (account != null) {
                return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
            }
            Status status = data.getParcelableExtra(SignInHubActivity.EXTRA_STATUS);
            return new GoogleSignInResult(null, status != null ? status : new Status(CommonStatusCodes.INTERNAL_ERROR));
        }
    };

    private Auth() {
    }
}
