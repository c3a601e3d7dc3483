// Stand-in for Twitter Kit: holds the configuration the kit was initialized with.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static synchronized void initialize(TwitterConfig config) {
        if (instance == null) {
            instance = new Twitter(config);
        }
    }

    public static synchronized Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public Context getContext() {
        return config.context;
    }

    public TwitterAuthConfig getTwitterAuthConfig() {
        // Null when the config had none; Twitter Kit instead builds one from the app's string
        // resources.
        return config.twitterAuthConfig;
    }
}
