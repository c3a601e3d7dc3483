/*
 * Builds usage events for items, sections, magazines, hints, page boxes and widget taps on top of
 * UsageEvent. The create methods fill an event and return it unsent, so the caller must submit it.
 * The log methods fill and submit in one call. Section-derived type fields go through
 * sectionTypeName, so the nglEnabled flag changes events built after setNglEnabled. Item and
 * section events read paywall state from the current FlipboardManager user, and source and
 * magazine fields come from the items that referred to the item.
 */
package flipboard.usage

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.SourceData
import android.content.Intent
import android.support.v4.util.ArrayMap

/** Encapsulates application-specific specializations of [UsageEvent]. */
object UsageEvents {
    /**
     * Returns the object itself, so UsageEvents.instance and UsageEvents refer to the same
     * singleton.
     */
    val instance: UsageEvents
        get() = this

    /**
     * Process-wide switch read by sectionTypeName; it stays false until setNglEnabled changes it
     * and affects only events built afterwards.
     */
    private var nglEnabled = false

    fun setNglEnabled(enabled: Boolean) {
        nglEnabled = enabled
    }

    @JvmStatic
    fun sectionTypeName(section: Section): String? {
        // For example, feedType topic becomes ngl_topic while the flag is on and stays topic while
        // it is off.
        return if (nglEnabled) "ngl_" + section.feedType else section.feedType
    }

    /**
     * Fills an item event from the optional section, the item, its ad, paywall state and referring
     * items, and returns it unsent.
     */
    @JvmStatic
    fun createItemEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem, targetId: String?): UsageEvent {
        val uie = UsageEvent.create(action, category)
        // Section fields are skipped entirely when section is null; the item fields below are
        // always set.
        if (section != null) {
            uie[CommonEventData.section_id] = section.remoteId
            uie[CommonEventData.partner_id] = section.partnerId2
            uie[CommonEventData.type] = sectionTypeName(section)
        }
        uie[CommonEventData.url] = item.sourceURL
        uie[CommonEventData.item_id] = item.id
        uie[CommonEventData.item_type] = item.type
        uie[CommonEventData.display_style] = item.getDisplayStyle()
        uie[CommonEventData.item_partner_id] = item.partnerID

        // Collects the remote ids of magazine section links on the original flips of every
        // referring item, dedupes them in first-seen order and joins them with commas, so links a,
        // a, b give a,b. Null referrers or no magazine links leave magazine_list unset.
        item.referredByItems?.flatMap { mentionedItem -> mentionedItem.originalFlip?.sectionLinks.orEmpty() }
                ?.filter { it.isMagazine }
                ?.map { it.remoteid }
                ?.toSet()
                ?.takeIf { it.isNotEmpty() }
                ?.let { uie[CommonEventData.magazine_list] = Format.join(",", it) }

        // Copied to a local so the null check below can smart-cast it; ad fields are written only
        // for item-category events that carry an ad.
        val flintAd = item.flintAd
        if (category == EventCategory.item && flintAd != null) {
            uie[CommonEventData.ad_id] = flintAd.ad_id
            uie[CommonEventData.ad_type] = getAdType(flintAd)
            section?.let { uie[CommonEventData.referring_section_id] = it.remoteId }
        } else if (category == EventCategory.section && section != null) {
            if (section.count > 0) {
                uie[CommonEventData.ad_id] = section.count
            }
            uie[CommonEventData.ad_type] = section.output
            uie[CommonEventData.referring_section_id] = section.outputKey
        }
        uie[CommonEventData.server_properties] = item.findAdditionalUsage()

        val serviceId = item.contentService
        // Paywall fields are written only for services Account reports as paywalled, and both are
        // read from the current user, keyed by the item's content service.
        if (Account.isPaywalledService(serviceId)) {
            val user = FlipboardManager.instance.user

            val paywallStatus = user.getAuthState(serviceId)
            uie[CommonEventData.partner_paywall_status] = paywallStatus

            val paywallLevel = user.getAccountHandle(serviceId)
            uie[CommonEventData.partner_paywall_access_level] = paywallLevel
        }

        // This holds one map per referring item (see getSourceDataList), or null when the item has
        // no referring items.
        uie[CommonEventData.source] = item.getSourceDataList()
        uie[CommonEventData.target_id] = targetId

        return uie
    }

    /**
     * Sets the same section fields as createItemEvent plus the density override, with paywall
     * state keyed by contentService2, and returns the event unsent.
     */
    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent {
        val uie = UsageEvent.create(action, category)
        uie[CommonEventData.section_id] = section.remoteId
        uie[CommonEventData.partner_id] = section.partnerId2
        uie[CommonEventData.ad_type] = section.output
        uie[CommonEventData.referring_section_id] = section.outputKey
        uie[CommonEventData.item_density_override] = section.prominenceOverrideType
        uie[CommonEventData.type] = sectionTypeName(section)
        if (section.count > 0) {
            uie[CommonEventData.ad_id] = section.count
        }

        val serviceId = section.contentService2
        if (Account.isPaywalledService(serviceId)) {
            val user = FlipboardManager.instance.user
            uie[CommonEventData.partner_paywall_status] = user.getAuthState(serviceId)
            uie[CommonEventData.partner_paywall_access_level] = user.getAccountHandle(serviceId)
        }

        return uie
    }

    /**
     * Counts all of the current user's magazines into number_items at the moment the event is
     * built.
     */
    @JvmStatic
    fun createMagazineTapEvent(type: String?, navFrom: String): UsageEvent {
        val uie = UsageEvent.create(EventAction.tap_flip, EventCategory.magazine)
        uie[CommonEventData.number_items] = FlipboardManager.instance.user.allMagazines.size
        uie[CommonEventData.type] = type
        uie[CommonEventData.nav_from] = navFrom
        return uie
    }

    /**
     * The tap that opens the flip sheet for an item, from the section it was shown in.
     */
    fun createTapFlipEvent(sectionId: String?, navFrom: String): UsageEvent {
        val uie = UsageEvent.create(EventAction.tap_flip, EventCategory.item)
        uie[CommonEventData.section_id] = sectionId
        uie[CommonEventData.nav_from] = navFrom
        return uie
    }

    /**
     * Builds and submits at once, with seenCount going into number_items.
     */
    fun logPageboxDisplay(sectionId: String?, displayStyle: String, type: String, seenCount: Int) {
        val event = UsageEvent.create(EventAction.pagebox_display, EventCategory.section)
        event[CommonEventData.section_id] = sectionId
        event[CommonEventData.display_style] = displayStyle
        event[CommonEventData.type] = type
        event[CommonEventData.number_items] = seenCount
        event.submit()
    }

    /**
     * A full-page ad wins over a native one. A native ad without an item falls through to its own
     * ad_type, as does any other ad.
     */
    @JvmStatic
    fun getAdType(ad: Ad): String {
        val item = ad.item
        return when {
            ad.isFullPage -> "full_page"
            // Group is checked before section, so an item that is both reports promoted_franchise.
            ad.isNative && item != null -> when {
                item.isGroup -> "promoted_franchise"
                item.isSection -> "promoted_magazine"
                else -> "promoted_item"
            }
            else -> ad.ad_type
        }
    }

    /**
     * Submitted immediately, unlike logHintTap, which also records success as 1.
     */
    fun logHint(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(EventAction.hint, EventCategory.general)
        event.set(CommonEventData.type, hintType)
        event.set(CommonEventData.method, userType)
        event.submit()
    }

    fun logHintTap(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(EventAction.hint_tap, EventCategory.general)
        event.set(CommonEventData.type, hintType)
        event.set(CommonEventData.method, userType)
        event.set(CommonEventData.success, 1)
        event.submit()
    }

    /**
     * Records an enter event with nav_from fixed to story_roundup and the caller's view count,
     * then submits it.
     */
    fun logEnter(section: Section, item: FeedItem, viewCount: Int) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.general)
        event.set(CommonEventData.section_id, section.remoteId)
        event.set(CommonEventData.partner_id, section.partnerId2)
        event.set(CommonEventData.item_partner_id, item.partnerID)
        event.set(CommonEventData.nav_from, "story_roundup")
        event.set(CommonEventData.view_count, viewCount)
        event.submit()
    }

    fun logDisplayItem(section: Section, item: FeedItem, navFrom: String) {
        val primaryItem = item.primaryItem
        val original = primaryItem.findOriginal()

        // Uses an identity comparison: a distinct original object is logged, otherwise the primary
        // item itself.
        val itemToLog = if (original !== primaryItem) original else primaryItem
        val sourceData = mapOf(
                "id" to itemToLog.id,
                "serviceId" to itemToLog.service
        )

        val uie = UsageEvent.create(EventAction.display_item, EventCategory.section)
        // The caption and video style is recorded only for post items, and getVideoCaptionStyle
        // may yield null.
        if (item.isPost) {
            uie[CommonEventData.method] = getVideoCaptionStyle(item)
        }
        uie[CommonEventData.section_id] = section.remoteId
        uie[CommonEventData.partner_id] = section.partnerId2
        uie[CommonEventData.server_properties] = item.findAdditionalUsage()
        uie[CommonEventData.item_type] = item.type
        uie[CommonEventData.item_id] = item.id
        uie[CommonEventData.url] = item.sourceURL
        // Unlike createItemEvent, the partner id here comes from articlePartnerID.
        uie[CommonEventData.item_partner_id] = item.articlePartnerID
        uie[CommonEventData.type] = sectionTypeName(section)
        uie[CommonEventData.source] = sourceData
        uie[CommonEventData.nav_from] = navFrom
        uie.submit(true)
    }

    /**
     * For example, a non-null inlineH264OrYoutubeVideoItem with null captionText gives with_video,
     * and neither being set gives null.
     */
    @JvmStatic
    fun getVideoCaptionStyle(item: FeedItem): String? {
        val inlineVideoItem = item.inlineH264OrYoutubeVideoItem
        val hasCaption = item.captionText != null
        return when {
            inlineVideoItem != null && hasCaption -> "with_video_and_caption"
            inlineVideoItem != null -> "with_video"
            hasCaption -> "with_caption"
            else -> null
        }
    }

    /**
     * Pairs each referring item's userid and service with this item's own as the original ids,
     * keyed by SourceData names. Null values are left out, so a map may be empty.
     */
    fun FeedItem.getSourceDataList(): List<Map<String, Any?>>? {
        return this.referredByItems?.map { item: FeedItem ->
            val result: ArrayMap<String, Any> = ArrayMap()
            if (item.userid != null) {
                result[SourceData.id.name] = item.userid
            }
            if (item.service != null) {
                result[SourceData.service_id.name] = item.service
            }
            if (this.userid != null) {
                result[SourceData.original_id.name] = this.userid
            }
            if (this.service != null) {
                result[SourceData.original_service_id.name] = this.service
            }
            result
        }
    }

    /**
     * Marks the navigation source as widget before logging, then strips the launch and widget
     * extras from the intent so later reads of it no longer find them.
     */
    @JvmStatic
    fun logWidgetTap(intent: Intent, configType: String?, id: String?, item: FeedItem?) {
        FlipboardManager.instance.navigationSource = "widget"
        // The type and tap method are read from the intent's widget extras, and configType is
        // logged as the section id.
        val usageEvent = UsageEvent.create(EventAction.tap, EventCategory.widget)
            .set(CommonEventData.type, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TYPE))
            .set(CommonEventData.method, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE))
            .set(CommonEventData.section_id, configType)
            .set(CommonEventData.item_id, id)
        if (item != null) {
            usageEvent.set(CommonEventData.item_partner_id, item.partnerID)
            usageEvent.set(CommonEventData.url, item.sourceURL)
        }
        usageEvent.submit()
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE)
        intent.removeExtra("extra_opened_from_widget")
    }
}
