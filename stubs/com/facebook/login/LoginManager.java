// Stand-in for the Facebook SDK: starts a Facebook login (the stand-in FacebookActivity) and
// hands its result to the callback registered with the callback manager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class LoginManager {
    /** The request code of the login screen. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManager.Impl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManager.Impl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(FacebookActivity.EXTRA_TOKEN) != null) {
                    String[] permissions = data.getStringArrayExtra(FacebookActivity.EXTRA_PERMISSIONS);
                    HashSet<String> granted = new HashSet<>(permissions == null
                            ? Collections.<String>emptyList() : Arrays.asList(permissions));
                    AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN), null,
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID), granted);
                    // Denied permissions are always empty and the token is not made current,
                    // unlike the SDK, which reports denials and sets the current access token.
                    callback.onSuccess(new LoginResult(token, granted, Collections.<String>emptySet()));
                } else {
                    callback.onError(new FacebookException("Unexpected login result: " + resultCode));
                }
                return true;
            }
        });
    }

    /**
     * There is no check of the permissions here, while the SDK throws a FacebookException for a
     * publish permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_PERMISSIONS, permissions == null ? new String[0] : permissions.toArray(new String[0]));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
