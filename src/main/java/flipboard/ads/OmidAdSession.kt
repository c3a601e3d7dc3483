/*
 * Ad session for a native view whose OM SDK session is created by OmidManager when the object is
 * built. createAdSession is the guarded way to build one: it returns null while OMID is not
 * activated, and if construction throws it logs the exception to the server and returns null.
 */
package flipboard.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification

open class OmidAdSession(nativeAdView: View, adContext: Context,
                         videoVerificationScript: List<VendorVerification>?,
                         watchVideo: Boolean) : AdSessionBase() {

    override val adSession: AdSession = OmidManager.createNativeAdSession(nativeAdView, adContext, videoVerificationScript, watchVideo)

    companion object {
        @JvmStatic
        fun createAdSession(nativeAdView: View, adContext: Context,
                            videoVerificationScript: List<VendorVerification>? = null,
                            watchVideo: Boolean = false): OmidAdSession? {
            try {
                return if (OmidManager.isActivated) {
                    OmidAdSession(nativeAdView, adContext, videoVerificationScript, watchVideo)
                } else {
                    null
                }
            } catch (e: Exception) {
                OmidManager.getLogToServer()(e, null)
            }

            return null
        }
    }
}
