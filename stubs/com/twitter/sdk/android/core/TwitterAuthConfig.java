// Stand-in for Twitter Kit: the app's consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    /** The request code of the authorization screen. */
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    /**
     * The key and secret are checked but not kept, unlike Twitter Kit, which stores both.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
    }

    public int getRequestCode() {
        return DEFAULT_AUTH_REQUEST_CODE;
    }
}
