// Stand-in for the YouTube Android Player API: the stand-in player (YouTubePlayerSupportFragment)
// is always there, so the service counts as available.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    /**
     * Always SUCCESS here, whereas the real check reports a missing or outdated YouTube app.
     */
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
