/*
 * Wraps an OM SDK AdSession so subclasses only supply the session; starting, recording an
 * impression and finishing each catch any exception, report it through OmidManager's logger and
 * return null, giving callers Unit on success and null on failure.
 */
package flipboard.ads

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

abstract class AdSessionBase {

    private val adEvents: AdEvents by lazy { AdEvents.createAdEvents(adSession) }
    abstract val adSession: AdSession

    fun recordImpression(): Unit? {
        return try {
            adEvents.impressionOccurred()
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    fun startSession(): Unit? {
        return try {
            adSession.start()
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }

    open fun finishSession(): Unit? {
        return try {
            adSession.finish()
        } catch (e: Exception) {
            OmidManager.getLogToServer()(e, null)
            null
        }
    }
}
