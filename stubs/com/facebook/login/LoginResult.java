// Stand-in for the Facebook SDK: the outcome of a successful Facebook login.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;

    /**
     * Both permission sets are dropped in this stub, unlike the SDK, which keeps them for reading
     * back.
     */
    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
