/*
 * Holds the process-wide OM SDK state: initialize must run first, since it creates the partner
 * that every session builder reads and sets isActivated and the error logger used across the ads
 * code. Native sessions load the bundled OM SDK script, turn each vendor entry with a valid URL
 * into a verification resource and register the given view; web sessions register the WebView
 * instead. It also injects the script into ad HTML and reports the media volume as a ratio from 0
 * to 1.
 */
package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets

object OmidManager {

    /**
     * Stays false until initialize activates the SDK; OmidAdSession.createAdSession checks it
     * before building a session.
     */
    var isActivated = false
        private set

    /**
     * Being lateinit, building any session before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var partner: Partner
    /**
     * A no-op until initialize replaces it, so errors reported earlier are dropped.
     */
    private var logToServer: (Throwable, String?) -> Unit = { _: Throwable, _: String? -> }

    fun getLogToServer(): (Throwable, String?) -> Unit{
        return logToServer;
    }

    @JvmStatic
    fun initialize(application: Application, appVersion: String, logToServer: (Throwable, String?) -> Unit) {
        partner = Partner.createPartner("Flipboard", appVersion)
        // Activation is attempted with the SDK's own version string, and its result alone decides
        // isActivated.
        isActivated = Omid.activateWithOmidApiVersion(Omid.getVersion(), application)
        this.logToServer = logToServer

        if (!isActivated) {
            logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }
    }


    fun createWebAdSession(webView: WebView): AdSession {
        // The first argument is the impression owner; web sessions declare no media owner and do
        // not isolate verification scripts.
        val adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false)
        return AdSession.createAdSession(
            adSessionContext,
            AdSessionContext.createHtmlAdSessionContext(partner, webView, "")
        ).apply { registerAdView(webView) }
    }

    fun createNativeAdSession(view: View?, context: Context, videoVerificationScript: List<VendorVerification>?, watchVideo: Boolean): AdSession {
        // Media events are owned natively only when watchVideo is set; otherwise no media owner is
        // declared.
        val mediaOwner = if (watchVideo) Owner.NATIVE else null
        val adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, mediaOwner, false)
        val omsdkJsScript = loadOmidScript(context)
        val verificationScript = mutableListOf<VerificationScriptResource>()
        if (videoVerificationScript != null) {
            for (source in videoVerificationScript) {
                val url = source.url
                // Entries with a null or invalid URL are skipped, so the list stays empty when
                // none qualify.
                if (url != null && URLUtil.isValidUrl(url)) {
                    // Vendor parameters are passed only when the entry has them.
                    if (source.verificationParameters == null) {
                        val verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(source.vendorKey, URL(url))
                        verificationScript.add(verificationScriptResource)
                    } else {
                        val verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(source.vendorKey, URL(url), source.verificationParameters);
                        verificationScript.add(verificationScriptResource)
                    }
                }
            }
        }

        return AdSession.createAdSession(
            adSessionContext,
            AdSessionContext.createNativeAdSessionContext(partner, omsdkJsScript, verificationScript, "")
        ).apply { registerAdView(view) }
    }

    fun injectScript(context: Context, adHtml: String): String {
        // Puts the same bundled script that native sessions use into the ad's HTML.
        return ScriptInjector.injectScriptContentIntoHtml(loadOmidScript(context), adHtml)
    }

    @JvmStatic
    fun getVolumeRatio(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        return computeVolumeRatio(volume, maxVolume)
    }

    /**
     * Clamps to 0..1: volume 7 of max 15 gives about 0.467, volume 20 of max 15 gives 1, and a
     * zero max or volume gives 0 without dividing.
     */
    private fun computeVolumeRatio(volume: Int, maxVolume: Int): Float {
        return if (maxVolume > 0 && volume > 0) {
            val ratio = volume.toFloat() / maxVolume
            if (ratio > 1) 1f else ratio
        } else {
            0f
        }
    }

    // Reads the bundled OM SDK script from the raw resource
    private fun loadOmidScript(context: Context): String {
        // Stays empty if the resource cannot be opened, so callers then get an empty script.
        var content = ""
        try {
            context.resources.openRawResource(R.raw.omsdk_v1).use { inputStream ->
                val buffer = ByteArray(inputStream.available())
                val result = inputStream.read(buffer)
                content = String(buffer, 0, result, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }

        return content
    }
}
