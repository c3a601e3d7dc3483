// Stand-in for Twitter Kit: the callback of a Twitter call such as an authorization.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
