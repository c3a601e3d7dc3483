/*
 * Works out once per process how YouTube videos can be played inline, preferring the YouTube API
 * service on Lollipop and later and then the installed YouTube app. Also creates player fragments
 * tied to an initialization listener.
 */
package flipboard.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import flipboard.service.FlipboardManager;

public class YouTubeHelper {

    public static final Log log = Log.getLog("youtube");
    /**
     * -1 means not yet detected. The first getPlayerSupport call stores the level, and later calls
     * reuse it without checking again.
     */
    private static int playerSupport = -1;

    /**
     * Returns the current inline player support level
     * @return 0 if no player support; 1 if YouTube app; 2 if API player
     */
    public static int getPlayerSupport() {
        detectPlayerSupport();
        return playerSupport;
    }

    private static void detectPlayerSupport() {
        if (playerSupport == -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardManager.getInstance().getAppContext())
                    .equals(YouTubeInitializationResult.SUCCESS)) {
                playerSupport = 2; // API player
            } else {
                // Fall back to checking for the YouTube app
                final PackageManager pm = FlipboardManager.getInstance().getAppContext().getPackageManager();
                try {
                    // The lookup throws NameNotFoundException when the app package is missing,
                    // which selects level 0.
                    pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
                    playerSupport = 1; // App installed
                } catch (PackageManager.NameNotFoundException ignored) {
                    playerSupport = 0; // No player support
                }
            }
        }
    }

    /**
     * Returns a support fragment whose initialization has already started; the listener is told of
     * success or failure.
     */
    public static com.google.android.youtube.player.YouTubePlayerSupportFragment createPlayer(YouTubePlayer.OnInitializedListener listener) {
        com.google.android.youtube.player.YouTubePlayerSupportFragment player = com.google.android.youtube.player.YouTubePlayerSupportFragment.newInstance();
        player.initialize("YOUR_YOUTUBE_API_KEY", listener);
        return player;
    }
}
