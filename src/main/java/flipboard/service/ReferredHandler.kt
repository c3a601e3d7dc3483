/*
 * Handles the install-referrer broadcast by reading the "referrer" extra as a query string and
 * acting on its parameters. A "flipit" parameter starts an asynchronous lengthenUrl request, whose
 * response or error is pushed into TermsOfUse.lengthenUrlResponses. The utm parameters are
 * submitted as an install_attribution usage event and can also set preferences. The same intent is
 * always forwarded to the analytics campaign receiver and to Adjust, whether or not the referrer
 * was usable.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.adjust.sdk.AdjustReferrerReceiver
import flipboard.model.LengthenURLResponse
import flipboard.terms.TermsOfUse
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventCategory.app
import flipboard.util.Log
import okhttp3.HttpUrl
import rx.functions.Action1

class ReferredHandler : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val referrer = intent.getStringExtra("referrer")
        Log.MAIN.info("ReferredHandler.onReceive")
        if (!referrer.isNullOrBlank()) {
            Log.MAIN.info("ReferredHandler queryString: $referrer")
            // The referrer holds only a query string, so it is appended to a fixed base URL to let
            // HttpUrl decode it; for example "utm_source=briefing&utm_medium=x" yields
            // queryParameter("utm_source") == "briefing". A null parse skips all parameter
            // handling but not the forwarding at the end.
            val url = HttpUrl.parse("https://play.google.com/store/apps/details?$referrer")
            if (url != null) {
                Log.MAIN.info("ReferredHandler url: $url")
                val flipitURL:String? = url.queryParameter("flipit")
                if (!flipitURL.isNullOrBlank()) {
                    Log.MAIN.info("ReferredHandler flipitURL: $flipitURL")
                    // The request is subscribed on the IO scheduler, so onReceive returns before
                    // any response arrives; EmptySubscriber only starts the chain, and the side
                    // effects live in the two actions.
                    FlipboardManager.instance.flapClient.lengthenUrl(flipitURL)
                    .subscribeOnIo()
                    .doOnNext(LengthenUrlAction(context))
                    .doOnError(ErrorAction)
                    .subscribe(EmptySubscriber())
                }

                // Check if this is a seneca connection
                val installMedium = url.queryParameter("utm_medium")
                val installSource = url.queryParameter("utm_source")
                var installCampaign = url.queryParameter("utm_campaign")

                try {
                    sendInstallAttribution(
                        installCampaign,
                        url,
                        installSource,
                        installMedium,
                        flipitURL
                        )
                } catch (e: Exception){
                    // Any exception from building or submitting the attribution event is swallowed
                    // here; the receiver only initializes crash reporting and continues with the
                    // preference updates.
                    FlipboardManager.initCrashReporting(context.applicationContext)
                }

                // For a "seneca" medium with a non-blank source, the stored installed version is
                // cleared first and then replaced with the utm_source value.
                if ("seneca" == installMedium && !installSource.isNullOrBlank()) {
                    FlipboardManager.instance.clearInstalledVersion()
                    FlipboardManager.instance.preferences.edit().apply { this.putString("installed_version", installSource) }.apply()
                }

                // installCampaign may be null, in which case a null "campaign" string is stored
                // alongside the flag.
                if ("briefing" == installSource) {
                    FlipboardManager.instance.preferences.edit().apply {
                        putBoolean("from_briefing", true)
                        putString("campaign", installCampaign)
                    }
                    .apply()
                }
            }
        }
        // Also send intent to google analytics
        com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent)

        // Also pass the referrer on to Adjust
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    /**
     * Stores the response's toString() under key_playstore_flipit_redirect, then emits it and
     * completes the subject, so a later emission or error on that subject has no effect.
     */
    class LengthenUrlAction(private val context: Context) : Action1<LengthenURLResponse> {
        override fun call(lengthenURLResponse: LengthenURLResponse) {
            Log.MAIN.info("ReferredHandler lengthenURLResponse: $lengthenURLResponse")
            context.getSharedPreferences("flipboard_settings",
                    Context.MODE_PRIVATE).edit().putString("key_playstore_flipit_redirect", lengthenURLResponse.toString()).apply()
            TermsOfUse.lengthenUrlResponses.onNext(lengthenURLResponse)
            TermsOfUse.lengthenUrlResponses.onCompleted()
        }
    }

    /**
     * Terminates the shared subject with the lengthenUrl failure, so its subscribers receive
     * onError instead of a response.
     */
    object ErrorAction : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            TermsOfUse.lengthenUrlResponses.onError(throwable)
        }
    }

    companion object {

        /**
         * Maps utm_campaign to target_id, utm_content to type, utm_term to item_type, and
         * utm_source and utm_medium to source and method. Absent parameters are passed through as
         * null.
         */
        private fun sendInstallAttribution(installCampaign:String?, url:HttpUrl, installSource:String?, installMedium:String?, flipitURL:String?) {
            UsageEvent.create(UsageEvent.EventAction.install_attribution, app)
                .set(CommonEventData.target_id, installCampaign)
                .set(CommonEventData.type, url.queryParameter("utm_content"))
                .set(CommonEventData.item_type, url.queryParameter("utm_term"))
                .set(CommonEventData.source, installSource)
                .set(CommonEventData.method, installMedium)
                .set(CommonEventData.url, flipitURL)
                .submit()
        }
    }
}
