/*
 * Keeps terms-of-use acceptance in a delegated global preference and shows a bottom-sheet dialog
 * that blocks use until the user accepts or leaves. showTermsDialog checks that flag and the
 * user's needsTermsAcceptance. The continue button logs an accept_terms usage event and sets the
 * flag, so later calls show nothing. It also loads the first-launch section config from assets and
 * holds a terms-state relay and a shared stream of URL-lengthening responses.
 */
package flipboard.terms

import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.BottomSheetDialog
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.booleanPref
import flipboard.toolbox.events.EventRelay
import flipboard.toolbox.usage.UsageEvent
import rx.subjects.ReplaySubject
import rx.subjects.Subject

object TermsOfUse {

    // Prefers the locale-prefixed asset and falls back to the default one
    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        return FlipboardManager.instance.run {
            loadAssetObject(appContext,
                    appContext.getString(R.string.asset_prefix) + "firstLaunchSections.json",
                    ConfigFirstLaunch::class.java)
                    ?: loadAssetObject(appContext, "firstLaunchSections.json", ConfigFirstLaunch::class.java)
        }
    }

    private val termsState = EventRelay<TermsState>()
    /**
     * ReplaySubject hands late subscribers every earlier response, and toSerialized serializes
     * onNext calls made from different threads.
     */
    @JvmField
    var lengthenUrlResponses: Subject<LengthenURLResponse, LengthenURLResponse> = ReplaySubject.create<LengthenURLResponse>().toSerialized()
    fun getTermsState(): EventRelay<TermsState> {
        return termsState
    }

    @JvmStatic
    fun showTermsDialog(activity: FlipboardActivity, navFrom: String) {
        if (!hasAcceptedTermsOfUse && FlipboardManager.instance.user.needsTermsAcceptance()) {
            val dialog = BottomSheetDialog(activity)
            val root = activity.layoutInflater.inflate(R.layout.terms_of_use_dialog, null, false)
            val confirmButton = root.findViewById<View>(R.id.terms_of_use_dialog_continue_button)
            confirmButton.setOnClickListener {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.type, "accept_terms")
                usageEvent.submit()
                dialog.dismiss()
                hasAcceptedTermsOfUse = true
            }
            val termsTextView = root.findViewById<TextView>(R.id.terms_of_use_dialog_terms)
            SectionCoverUtils.setTermsAndPrivacyText(termsTextView, navFrom)
            dialog.setContentView(root)
            // The sheet is not hideable and not cancelable by an outside touch, so leaving it
            // without accepting goes through the cancel listener below.
            dialog.setHideable(false)
            dialog.setCanceledOnTouchOutside(false)
            // Declining the terms closes the activity
            dialog.setOnCancelListener { activity.finish() }
            dialog.show()
        }
    }

    /**
     * hasAcceptedTermsOfUse delegates its getter and setter to this property, so the click
     * handler's assignment goes through it.
     */
    private val hasAcceptedTermsPreference = Preferences.globalSharedPrefs.booleanPref()
    var hasAcceptedTermsOfUse by hasAcceptedTermsPreference

    /**
     * Hands Java callers the first-launch config, read from the assets on each call.
     */
    object ConfigProvider {
        /**
         * JvmStatic exposes the getter to Java as a static method.
         */
        @JvmStatic
        val firstLaunchConfig: ConfigFirstLaunch?
            get() = loadFirstLaunchConfig()
    }

}
