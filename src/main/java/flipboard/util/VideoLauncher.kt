/*
 * Starts video playback from feed items, plain URLs and ads. YouTube links go to the in-app
 * YouTube player, a vnd.youtube URI or an external viewer, depending on
 * YouTubeHelper.getPlayerSupport(). Other links play in VideoActivity when an H.264 or .mp4 URL is
 * available, and otherwise open in an external viewer. Ad and animated launches always use
 * VideoActivity and pass tracking values as a Parcelable extra. Every launch that expects a result
 * uses request code 101.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FeedItemCache
import flipboard.service.Section

object VideoLauncher {
    @JvmStatic
    fun launchVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, videoUrl: String, navFrom: String) {
        // Passes no item, so only the URL host can mark the link as YouTube, and usage logging is
        // off.
        startVideo(activity, sectionId, feedItemId, null, videoUrl, null, navFrom, false)
    }

    /**
     * @param videoItem      item for the video you want to play
     * @param articleItemUri item for the original web article to display in back nav, or null if it is `videoItem` or has no source url
     * @param navFrom        value for path in usage events, passed on as `flipboard_nav_from`
     * @param logUsage       whether the launched activity should log usage
     */
    @JvmStatic
    fun launchVideoItem(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, videoItem: FeedItem, articleItemUri: String?, navFrom: String, logUsage: Boolean) {
        // A video site URL wins over the source URL. With neither, nothing is launched.
        val url = videoItem.videoSiteURL ?: videoItem.sourceURL
        if (url != null) {
            startVideo(activity, sectionId, feedItemId, videoItem, url, articleItemUri, navFrom, logUsage)
        }
    }

    private fun startVideo(activity: FlipboardActivity, sectionId: String?, feedItemId: String?, item: FeedItem?, urlStr: String, articleItemUri: String?, flipboardPath: String, logUsage: Boolean) {
        var urlString = urlStr
        val url = Uri.parse(urlString)
        val host = url.host
        // Because && binds tighter than ||, the branch is taken when the item's service is youtube
        // or the host contains youtube.com, even with no item.
        if (item != null && "youtube" == item.service || host != null && host.contains("youtube.com")) {
            // Without a v query parameter, nothing is launched at all.
            val videoId = url.getQueryParameter("v")
            if (videoId != null) {
                // Value 2 opens YouTubePlayerActivity for a result, 1 hands a vnd.youtube URI to
                // another app, and any other value opens the original URL with ACTION_VIEW.
                when (YouTubeHelper.getPlayerSupport()) {
                    2 -> {
                        val intent = Intent(activity, YouTubePlayerActivity::class.java)
                        intent.putExtra("youtube_video_id", videoId)
                        intent.putExtra("sid", sectionId)
                        if (item != null) {
                            intent.putExtra("extra_current_item", item.idString)
                        }
                        intent.putExtra("flipboard_nav_from", flipboardPath)
                        intent.putExtra("log_usage", logUsage)
                        // The launched-by flag is forwarded only for preselected items.
                        if (item != null && item.preselected) {
                            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
                        }
                        YouTubeHelper.log.info("starting youtube player activity")
                        activity.startActivityForResult(intent, 101)
                    }
                    1 -> try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId")))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    else -> activity.startActivity(Intent(Intent.ACTION_VIEW, url))
                }
                activity.overridePendingTransition(R.anim.fade_in, 0)
            }
        } else {
            // The item's h264URL is preferred. Otherwise the URL itself must end in .mp4, and
            // anything else is opened externally.
            val h264URL = item?.h264URL
            val mp4Url = if (h264URL != null) {
                h264URL
            } else if (urlString.endsWith(".mp4")) {
                if (urlString.contains("player.vimeo.com")) {
                    var index = urlString.indexOf("video/")
                    if (index != -1) {
                        val videoId = urlString.substring(index + 6)
                        index = videoId.indexOf('?')
                        urlString = "http://vimeo.com/" + (if (index == -1) videoId else videoId.substring(0, index))
                    }
                }
                urlString
            } else {
                null
            }
            if (mp4Url != null) {
                val intent = Intent(activity, VideoActivity::class.java)
                intent.putExtra("video_url", mp4Url)
                intent.putExtra("extra_section_id", sectionId)
                // The feedItemId argument takes precedence over the item's own id.
                if (feedItemId != null) {
                    intent.putExtra("feed_item_id", feedItemId)
                } else if (item != null) {
                    intent.putExtra("feed_item_id", item.idString)
                }
                intent.putExtra("article_url", articleItemUri)
                intent.putExtra("video_type", "type_h264")
                intent.putExtra("flipboard_nav_from", flipboardPath)
                intent.putExtra("log_usage", logUsage)
                activity.startActivityForResult(intent, 101)
            } else {
                // The url was parsed before any rewrite, so the external viewer gets the original
                // link.
                activity.startActivity(Intent(Intent.ACTION_VIEW, url))
            }
        }
    }

    @JvmStatic
    fun launchAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // The ad's vertical flag becomes the portrait extra.
        openVideoActivity(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section)
    }

    fun openVideoActivity(context: Context, videoUrl: String?, vastTrackingUrls: AdMetricValues?, isPortrait: Boolean, section: Section?) {
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        // The cast selects the Parcelable overload of putExtra, and a null value is stored as
        // null.
        intent.putExtra("impressionValues", vastTrackingUrls as Parcelable?)
        intent.putExtra("extra_is_portrait", isPortrait)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        // Uses plain startActivity, so no result comes back, unlike the other launches.
        context.startActivity(intent)
    }

    /**
     * @see VideoActivity
     *
     * @param view Cover item image view, used in the ScaleUp animation.
     *
     * @param item The feed item to be launched next.
     */
    fun launchVideoWithAnimation(
        activity: FlipboardActivity,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        vastTrackingUrls: AdMetricValues?,
        isPortrait: Boolean,
        vastSeekTo: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit)
    {
        // The item itself goes into FeedItemCache, and the intent carries only its id.
        if (item != null) {
            FeedItemCache.putFeedItem(item)
        }

        val intent = Intent(activity, VideoActivity::class.java)
        intent.putExtra("video_url", videoUrl)
        intent.putExtra("impressionValues", vastTrackingUrls as Parcelable?)
        intent.putExtra("vast_seek_to", vastSeekTo)
        intent.putExtra("video_fired_imp", firedQuartileMetrics)
        intent.putExtra("extra_is_portrait", isPortrait)

        // Uses item.id, while startVideo puts item.idString under the same key. With no item, the
        // extra is null.
        intent.putExtra("feed_item_id", item?.id)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }

        // The activity scales up from the view's full bounds, with offsets relative to the view.
        val options = ActivityOptions.makeScaleUpAnimation(
                view, 0, 0,
                view.width, view.height)
        // OnVideoResult forwards only the returned Intent to onResult.
        activity.startActivityForCallback(intent, 101,
                                          OnVideoResult(onResult), options.toBundle())
    }
}
