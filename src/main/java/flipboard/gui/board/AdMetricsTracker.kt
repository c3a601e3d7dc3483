/*
 * Reports video ad events (tap to expand, playback quartiles, rewind and pause) to several places:
 * FLAdManager metrics, third-party tracking URLs taken from Tracking entries, an optional
 * VideoAdSession, and Firebase Analytics. Each public entry point is synchronized on this single
 * object, so calls from different threads run one at a time. Quartile tracking keeps no state
 * here. It relies on a BooleanArray that the caller owns and keeps for one playback. That array
 * must have at least five slots, and it is what stops any quartile from being reported twice. The
 * private fireUrls helper is shared by all the entry points to send URL lists.
 */
package flipboard.gui.board

import android.content.Context
import flipboard.ads.OmidManager
import flipboard.ads.VideoAdSession
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.util.CrashReporter

object AdMetricsTracker {

    /**
     * Logs the tap_to_expand metric and marks a session interaction. It then fires the fullscreen
     * URLs of the first Tracking entry that has any.
     */
    @Synchronized
    fun trackTapToExpand(values: AdMetricValues?, metricsFlintAd: Ad?,
                         videoAdSession: VideoAdSession? = null,
                         trackingUrlList: List<Tracking>? = null,
                         adFlag: Boolean) {
        FLAdManager.logAdMetric(values?.tap_to_expand, metricsFlintAd, true, adFlag)
        videoAdSession?.interaction()
        // Only the first entry with a non-null fullscreen list counts. Fullscreen lists on later
        // entries are ignored.
        fireUrls(trackingUrlList?.find {
            it.fullscreen != null
        }?.fullscreen)
    }

    /**
     * A null list fires nothing. An empty list is still handed to FLAdManager.trackUrls.
     */
    private fun fireUrls(urls: List<String>?) {
        if (urls != null) {
            FLAdManager.trackUrls(urls)
        }
    }

    /**
     * Gives Java callers a ten-argument form, since Kotlin default arguments aren't visible from
     * Java. It forwards with isPersistentVideo set to false.
     */
    @JvmStatic
    fun trackPlaybackProgress(
        feedItem: FeedItem?,
        playbackPercentage: Int,
        values: AdMetricValues?,
        videoAdSession: VideoAdSession?,
        duration: Float,
        context: Context?,
        trackingUrlList: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        logMetricsToServer: Boolean,
        adFlag: Boolean) {
        trackPlaybackProgress(feedItem, playbackPercentage, values, videoAdSession, duration,
                context, trackingUrlList, firedQuartileMetrics, logMetricsToServer, adFlag, false)
    }

    @JvmStatic
    @Synchronized
    fun trackPlaybackProgress(
            feedItem: FeedItem? = null,
            playbackPercentage: Int,
            values: AdMetricValues?,
            videoAdSession: VideoAdSession? = null,
            duration: Float = 0.0F,
            context: Context? = null,
            trackingUrlList: List<Tracking>?,
            firedQuartileMetrics: BooleanArray,
            logMetricsToServer: Boolean,
            adFlag: Boolean,
            isPersistentVideo: Boolean = false) {
        // Out-of-range values are reported and dropped before the array is touched, so no quartile
        // is marked.
        if (playbackPercentage !in 0..100) {
            CrashReporter.reportException(IllegalStateException("Position percentage is wrong $playbackPercentage"))
            return
        }
        // Integer division maps percent to quartile index 0 to 4. For example, 24 gives 0, 60
        // gives 2 and 99 gives 3. Only exactly 100 reaches index 4 (complete).
        val position = playbackPercentage / 25
        // Walk back from the current quartile and stop at the first one already fired
        (position downTo 0).takeWhile { !firedQuartileMetrics[it] } .forEach {
            // When values is null nothing is marked. A later call with values present will still
            // fire these quartiles.
            if (values != null) {
                firedQuartileMetrics[it] = true
                FLAdManager.logAdMetricWithFlag(values.getImpressionForPosition(it), null, false, logMetricsToServer, adFlag)

                // A null trackingUrlList skips URLs, session calls and analytics events. The
                // metric above is still logged and the quartile stays marked.
                trackingUrlList?.let { trackingUrlList ->
                    when(it) {
                        0 -> {
                            fireUrls(trackingUrlList.find { it.start != null }?.start)
                            // Without a context the session starts with volume 0.
                            val volume = context?.let {
                                OmidManager.getVolumeRatio(it)
                            } ?: 0.0F
                            // Session calls are posted to the UI thread, so they may run after
                            // this synchronized method has returned.
                            FlipboardManager.instance.runOnUiThread {videoAdSession?.start(duration, volume)}
                            feedItem?.flintAd?.let { flintAd ->
                                val impressionUrls = mutableListOf<String>()
                                flintAd.impression_tracking_urls?.let {
                                    impressionUrls.addAll(it)
                                }

                                feedItem.vast?.ad?.impression?.let {
                                    impressionUrls.addAll(it)
                                }
                                // The impression is logged only when the feed item carries a
                                // flintAd.
                                FLAdManager.logImpression(flintAd.impressionValue,
                                        FLAdManager.ImpressionEvent.IMPRESSION, impressionUrls, adFlag, flintAd)
                                FlipboardManager.instance.runOnUiThread{videoAdSession?.recordImpression()}
                            }

                            if (isPersistentVideo) {
                                FlipboardManager.instance.firebaseAnalytics.logEvent("see_persistent_video_ad", null)
                            }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_0", null)
                        }
                        1 -> {
                            fireUrls(trackingUrlList.find { it.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance.runOnUiThread{videoAdSession?.firstQuartile()}
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_25", null)
                            //first quartile
                        }
                        2 -> {
                            fireUrls(trackingUrlList.find { it.midpoint != null }?.midpoint)
                            FlipboardManager.instance.runOnUiThread{videoAdSession?.midpoint()}
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_50", null)
                            //midpoint
                        }
                        3 -> {
                            fireUrls(trackingUrlList.find { it.thirdQuartile != null }?.thirdQuartile)
                            FlipboardManager.instance.runOnUiThread{videoAdSession?.thirdQuartile()}
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_75", null)
                            //third quartile
                        }
                        4 -> {
                            fireUrls(trackingUrlList.find { it.complete != null }?.complete)
                            FlipboardManager.instance.runOnUiThread{videoAdSession?.complete()}
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_100", null)
                            if (isPersistentVideo) {
                                FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_completed", null)
                            }
                            //complete
                        }
                    }
                }

            }
        }
    }

    /**
     * Logs only the rewind metric. No tracking URLs or session call are involved.
     */
    @JvmStatic
    @Synchronized
    fun trackRewind(values: AdMetricValues?, metricsFlintAd: Ad?, adFlag: Boolean) {
        FLAdManager.logAdMetric(values?.rewind, metricsFlintAd, true, adFlag)
    }

    /**
     * Logs the pause metric, then fires the pause URLs of the first Tracking entry that has them.
     */
    @JvmStatic
    @Synchronized
    fun trackPause(values: AdMetricValues?, metricsFlintAd: Ad?, trackingList: List<Tracking>?, adFlag: Boolean) {
        FLAdManager.logAdMetric(values?.pause, metricsFlintAd, true, adFlag)
        fireUrls(trackingList?.find { it.pause != null }?.pause)
    }
}
