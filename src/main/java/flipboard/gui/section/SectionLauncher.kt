/*
 * Wraps a Section resolved from one of several sources and opens it. The companion factories
 * either reuse the user's existing section or build a new one. Most of them register a new section
 * as pending with the user state. forValidSectionLink and forSectionId stamp ad tracking data onto
 * the section through attachAd. openSection then starts ServiceLoginActivity when the section
 * needs a login the user has no account for, and SectionActivity otherwise.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageEvents

/**
 * The private constructor means instances come only from the companion factories.
 */
class SectionLauncher private constructor(private val section: Section) {
    /**
     * modeFromRelationship defaults to -1. intentReady runs only for the SectionActivity intent,
     * just before startActivity, so callers can add extras to it.
     */
    @JvmOverloads
    fun openSection(
        context: Context,
        navFrom: String,
        modeFromRelationship: Int = -1,
        cancellable: Boolean = false,
        intentReady: ((Intent) -> Unit)? = null
    ) {
        val sectionName = section.remoteId
        val intent: Intent
        // The section's remoteId serves as the service name for both the login requirement check
        // and the account check.
        if (FlipboardManager.instance.requiresLogin(sectionName) &&
                !FlipboardManager.instance.user.hasAccountForService(sectionName)) {
            intent = Intent(context, ServiceLoginActivity::class.java).apply {
                putExtra("service", sectionName)
                putExtra("extra_usage_login_opened_from", navFrom)
            }
        } else {
            intent = SectionActivity.createIntent(context, sectionName, navFrom, modeFromRelationship, cancellable)
            intentReady?.invoke(intent)
        }
        context.startActivity(intent)
    }

    companion object {
        /**
         * This always wraps the section passed in; it is registered as pending only when the user
         * has no section with that remoteId.
         */
        @JvmStatic
        fun forSection(section: Section): SectionLauncher {
            val userState = FlipboardManager.instance.user
            // If this section isn't added to the user's sections yet, put it in pending sections
            if (userState.findSection(section.remoteId) == null) {
                userState.addPendingSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        @JvmOverloads
        fun forSectionLink(sectionLink: FeedSectionLink, ad: Ad? = null, section: Section? = null) =
                forValidSectionLink(sectionLink.toValidSectionLink()!!, ad, section)

        @JvmOverloads
        fun forValidSectionLink(sectionLink: ValidSectionLink, ad: Ad? = null, section: Section? = null) =
                SectionLauncher(Section.fromSectionLink(sectionLink).attachAd(ad, section))

        /**
         * Prefers the user's existing section with the same remote id; otherwise a new Section is
         * created and added as pending before it is wrapped.
         */
        fun forTocSection(tocSection: TocSection): SectionLauncher {
            val userState = FlipboardManager.instance.user

            return SectionLauncher(
                userState.findSection(tocSection.remoteid) ?: Section(tocSection).apply {
                    userState.addPendingSection(this)
                })
        }

        fun forSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
            val userState = FlipboardManager.instance.user

            // remoteid is converted with toString before the lookup, so the match is made on its
            // string form.
            return SectionLauncher(userState.findSection(searchResultItem.remoteid.toString()) ?: (Section(searchResultItem).apply {
                userState.addPendingSection(this)
            }))
        }

        @JvmStatic
        fun forContentDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val userState = FlipboardManager.instance.user

            return SectionLauncher(userState.findSection(sectionItem.remoteid.toString()) ?: (Section(sectionItem).apply {
                userState.addPendingSection(this)
            }))
        }

        /**
         * Does nothing when ad is null. The referring section id is set only when a source section
         * is given.
         */
        private fun Section.attachAd(ad: Ad?, section: Section?): Section {
            if (ad != null) {
                setAdId(ad.ad_id)
                setAdType(UsageEvents.getAdType(ad))
                if (section != null) {
                    setReferringSectionId(section.remoteId)
                }
                setAdMetrics(ad.metricValues)
            }
            // Returns the same receiver so the call can be chained inside the factory expressions.
            return this
        }

        /**
         * service defaults to "flipboard". getOrAddSection is always called with false as its last
         * argument, and any ad data is attached to whichever section it returns.
         */
        @JvmStatic
        @JvmOverloads
        fun forSectionId(sectionId: String, title: String? = null, description: String? = null, service: String? = "flipboard",
                         imageURL: String? = null, ad: Ad? = null, section: Section? = null): SectionLauncher {
            return SectionLauncher(
                FlipboardManager.instance.user.getOrAddSection(sectionId, title, description, service, imageURL, false)
                    .attachAd(ad, section))
        }
    }
}
