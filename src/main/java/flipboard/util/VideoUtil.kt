/*
 * Decides whether feed videos autoplay and how a feed item's video plays. The choice draws on the
 * item's URLs and embed HTML, YouTube player support, network state and a user preference.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object VideoUtil {

    @JvmStatic
    fun shouldAutoplay(): Boolean {

        // Autoplay needs Wi-Fi, no on-demand-only restriction and the preference on; a missing
        // preference counts as on.
        return FlipboardManager.instance.networkManager.isWifi
                && !FlipboardManager.instance.networkManager.isOnDemandVideoOnly
                && FlipboardManager.instance.preferences.getBoolean("pref_key_autoplay_video_in_feeds", true)
    }

    fun getVideoType(item: FeedItem): VideoUtil.VideoType {
        // Falls back to sourceURL; if both URLs are null, the !! throws.
        val videoSiteURL = item.videoSiteURL ?: item.sourceURL!!
        val videoPlayerType = if (item.h264URL != null || videoSiteURL.endsWith(".mp4")) "h264" else "video"
        // Embed HTML wins over everything. Next, an h264 URL or a .mp4 site URL picks native
        // playback. Only then are youtube.com URLs routed by player support: support 2 gives
        // YOUTUBE_API, 1 gives YOUTUBE_APP, and any other value gives YOUTUBE_WEBVIEW.
        return when {
            (item.videoEmbedHTML != null) -> VideoUtil.VideoType.EMBEDDED_WEBVIEW
            else -> when (videoPlayerType) {
                "h264" -> VideoUtil.VideoType.NATIVE
                else -> when {
                    videoSiteURL.contains("youtube.com") ->
                        when (YouTubeHelper.getPlayerSupport()) {
                            2 -> VideoUtil.VideoType.YOUTUBE_API
                            1 -> VideoUtil.VideoType.YOUTUBE_APP
                            else -> VideoUtil.VideoType.YOUTUBE_WEBVIEW
                        }
                    else -> VideoUtil.VideoType.WEBVIEW
                }
            }
        }
    }

    /**
     * Every VideoType has a string name here, so the when needs no else branch.
     */
    fun getVideoTypeName(videoType: VideoUtil.VideoType) = when (videoType) {
        VideoUtil.VideoType.EMBEDDED_WEBVIEW -> "embedded_webview"
        VideoUtil.VideoType.NATIVE -> "native"
        VideoUtil.VideoType.WEBVIEW -> "webview"
        VideoUtil.VideoType.YOUTUBE_API -> "youtubeApi"
        VideoUtil.VideoType.YOUTUBE_APP -> "youtubeApp"
        VideoUtil.VideoType.YOUTUBE_WEBVIEW -> "youtubeWebview"
    }

    enum class VideoType {
        EMBEDDED_WEBVIEW,
        NATIVE,
        YOUTUBE_API,
        YOUTUBE_APP,
        YOUTUBE_WEBVIEW,
        WEBVIEW,
    }
}
