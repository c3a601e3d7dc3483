/*
 * Instances come only from create(), which returns null when OmidManager is not activated or the
 * constructor throws. Construction builds a VideoEvents from the superclass's adSession, and each
 * event method forwards to it inside its own try block. A method returns Unit when the event
 * reached VideoEvents and null when the session is gone or the call threw. finishSession() nulls
 * the session first, after which every event method is a no-op.
 */
package flipboard.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.video.PlayerState
import com.iab.omid.library.flipboard.adsession.video.Position
import com.iab.omid.library.flipboard.adsession.video.VastProperties
import com.iab.omid.library.flipboard.adsession.video.VideoEvents
import flipboard.model.VendorVerification

/**
 * Reports the playback events of a native video ad through the video events of its OMID ad session.
 * Every call swallows and logs its own errors.
 */
class VideoAdSession private constructor(nativeAdView: View, adContext: Context,
        verifications: List<VendorVerification>?) : OmidAdSession(nativeAdView, adContext, verifications, true) {

    private var sent: Boolean = false
    /**
     * Built once from the superclass's adSession during construction; if that throws, create()
     * logs it and returns null.
     */
    private var session: VideoEvents? = VideoEvents.createVideoEvents(adSession)

    fun start(duration: Float, volume: Float): Unit? {
        return try {
            session?.let {
                it.start(duration, volume)
            }
        } catch (e: Exception) {
            // Exceptions go to the logger supplied by OmidManager with no extra context, and null
            // is returned instead of rethrowing.
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun resumeSession(): Unit? {
        return try {
            session?.let {
                it.resume()
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun pause(): Unit? {
        return try {
            session?.let {
                it.pause()
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    /**
     * Quartile, midpoint and complete events are forwarded as-is; the caller decides when playback
     * reaches each one.
     */
    fun firstQuartile(): Unit? {
        return try {
            session?.let {
                it.firstQuartile()
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun midpoint(): Unit? {
        return try {
            session?.let {
                it.midpoint()
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun thirdQuartile(): Unit? {
        return try {
            session?.let {
                it.thirdQuartile()
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun complete(): Unit? {
        return try {
            session?.let {
                it.complete()
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun skip(): Unit? {
        return try {
            session?.let {
                it.playerStateChange(PlayerState.EXPANDED)
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    /**
     * The user's tap that expands the player to full screen.
     */
    fun interaction(): Unit? {
        return try {
            session?.let {
                it.playerStateChange(PlayerState.FULLSCREEN)
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun collapse(): Unit? {
        return try {
            session?.let {
                it.playerStateChange(PlayerState.COLLAPSED)
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    override fun finishSession(): Unit? {
        return try {
            // Clearing the session before calling the superclass means event calls become no-ops
            // even if super.finishSession() throws.
            session = null
            super.finishSession()
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    // the loaded event is reported at most once per session
    fun sendLoaded(autoPlay: Boolean): Unit? {
        return try {
            session?.let {
                if (!sent) {
                    // Declares the ad non-skippable and standalone, with autoPlay passed through
                    // from the caller.
                    it.loaded(VastProperties.createVastPropertiesForNonSkippableVideo(autoPlay, Position.STANDALONE))
                    // Flagged only after loaded() returns, so if it throws the flag stays false
                    // and a later call retries.
                    sent = true
                }
            }
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    companion object {
        @JvmStatic
        fun create(nativeAdView: View, adContext: Context, verifications: List<VendorVerification>?): VideoAdSession? {
            return try {
                if (OmidManager.isActivated) {
                    VideoAdSession(nativeAdView, adContext, verifications)
                } else {
                    null
                }
            } catch (e: Exception) {
                OmidManager.getLogToServer()(e, null)
                null
            }
        }
    }
}
