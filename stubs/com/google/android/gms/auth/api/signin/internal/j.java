// Stand-in for Google Play Services sign-in internals: builds the sign-in intent.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class j {
    private j() {
    }

    public static Intent a(Context context, GoogleSignInOptions options) {
        return SignInHubActivity.createSignInIntent(context, options);
    }
}
