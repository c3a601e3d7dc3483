/*
 * Holds one item as parsed from server JSON: a flat set of mutable properties, mostly nullable or
 * with defaults, that other code reads after parsing. No methods run logic on their own; the only
 * behaviour lives in a few custom getters that pick a value by fallback on each read. These are
 * nextPageKey falling back to id, callToActionText to the private actionTitle, authorDisplayName
 * preferring hostDisplayName, and sourceMagazineURL being hidden by FlipboardManager state.
 * Properties with private setters can be read by callers but not assigned by them.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean
import flipboard.model.ads.AdSize
import flipboard.service.FlipboardManager

/**
 * Open so other types can extend it; every field starts with a default, so a key absent from the
 * JSON keeps that default.
 */
open class ItemFromServer : JsonBean() {

    var items: List<FeedItem>? = null
    var inlineItems: List<FeedItem>? = null
    var isRead: Boolean = false
    var profileSectionLink: FeedSectionLink? = null
    var type: String? = null
    var subtype: String? = null
    var grouped: Boolean = false
    var groupType: String? = null
    var image: Image? = null
    var inlineImage: Image? = null
    var reason: Note? = null
    var dateCreated: Long = 0
    var service: String? = null
    var remoteid: String? = null
    var nsfw: Int = 0
    var videoClipURL: String? = null
    /**
     * Bound to its own JSON key and not linked to dfpUnitId further down; each holds only what its
     * key delivered.
     */
    var dfp_unit_id: String? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    var width: Int = 0
    var height: Int = 0
    var id: String? = null
    var additionalUsage: Map<String, Any?>? = null
    var success: Boolean = false
    var partnerID: String? = null
    var impressionValue: String? = null
    var clickValue: String? = null
    var sponsored: Boolean = false
    var userid: String? = null
    var publisher: String? = null
    var referrer: String? = null
        private set
    var section: FeedSection? = null
        private set
    var sectionID: String? = null
    var flipboardItemURL: String? = null
        private set
    var flipboardSocialId: String? = null
        private set
    /**
     * Computed on every read, with nothing stored: for example, a null flipboardSocialId and an id
     * of "a1" yield "a1", and if both are null the result is null.
     */
    val flipboardSocialActivityId: String?
        get() = flipboardSocialId ?: id
    var urls: List<String>? = null
    var backgroundColor: String? = null

    var contentTitle: String? = null
        private set
    var preselected: Boolean = false
    var caption: String? = null
    var script: String? = null
        private set
    var notificationType: String? = null
    var totalCount: Int = 0
    var neverLoadMore: Boolean = false

    /**
     * The getter returns id while no key has been stored, so assigning null brings back the id
     * fallback instead of clearing the value.
     */
    var nextPageKey: String? = null
        get() = field ?: id

    var referredByItems: List<FeedItem>? = null
    var duration: Float = 0f
    /**
     * Maps the JSON key "private" onto a property with a different Kotlin name.
     */
    @SerializedName("private")
    var _private: Boolean = false
    var adhints: AdHints? = null
        private set
    var itemPrice: String? = null
    var cta_text: String? = null
        private set
    /**
     * Falls back to actionTitle, which is private and has no other accessor, so its value is only
     * observable through this getter; cta_text is a separate field and is never consulted here.
     */
    var callToActionText: String? = null
        get() = field ?: actionTitle
    var albumArtImage: Image? = null
    var license: String? = null
    var authorImage: Image? = null
    var isRetweetText: Boolean = false
        private set

    var posterImage: Image? = null
        private set
    var coverImage: Image? = null
    var imageAttribution: String? = null
    var imageURL: String? = null
    var videoSiteURL: String? = null
    var h264URL: String? = null
    var videoEmbedHTML: String? = null
    var videoService: String? = null
    var authorUsername: String? = null
    /**
     * Checks in order hostDisplayName, then the stored value, then authorUsername; while
     * hostDisplayName is non-null, assigning this property has no visible effect.
     */
    var authorDisplayName: String? = null
        get() = hostDisplayName ?: field ?: authorUsername

    var postedBy: String? = null
    var meteringEnabled: Boolean = false
    var refersTo: FeedItem? = null
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var mainItem: FeedItem? = null
    var customizer: FeedItemCustomizer? = null
    val adOK: Boolean = true
    var contentService: String? = null
    var hostDisplayName: String? = null
    var hideOnCover: Boolean = false
    var hideTimelineDate: Boolean = false
    var hideCaretIcon: Boolean = false
    var subhead: String? = null
    var subtitle: String? = null
    var title: String? = null
    var feedTitle: String? = null
    var feedType: String? = null
    var description: String? = null
    var excerptText: String? = null

    var sourceURL: String? = null

    var contentQuality: String? = null
        private set
    var sidebarType: String? = null
    var noItemsText: String? = null
    var pageKey: String? = null
    var hideContributors: Boolean = false
    var sourceAMPURL: String? = null
    var hideSourceUrl: Boolean = false
    var fullText: String? = null

    var contentImage: Image? = null
        private set
    var endOfArticleHTML: String? = null
    var sourceDomain: String? = null
    var language: String? = null
    var audioURL: String? = null
    var artist: String? = null
    /**
     * Sent under the key "VAST"; Java reads it through getVAST().
     */
    @SerializedName("VAST")
    @get:JvmName("getVAST")
    var vast: Vast? = null
    var actionURL: String? = null
        private set

    private var actionTitle: String? = null
    var action: String? = null
    var sectionLinks: List<FeedSectionLink>? = null

    var groupRenderHints: FeedItemRenderHints? = null
    var groupId: String? = null
    var similarItems: List<FeedItem>? = null
    var user: UserServices? = null
    var wantsFullPage: Boolean = false
    var crossPosts: List<FeedItem>? = null
    /**
     * Used as the value when the JSON omits it; 0.5 sits midway in a 0 to 1 scale only if the
     * server uses that range.
     */
    var prominence = 0.5f

    var clickTrackingUrls: List<String>? = null

    /**
     * All these permission flags default to true except canRead, so a missing key permits the
     * action.
     */
    var canLike = true
    var canUnlike = true
    var canFetchCommentary = true
    var canReply = true
    var canShare = true
    var canShareLink = true
    var canUnread = true
    var canRead: Boolean = false

    var textColor: String? = null

    var sourceMagazineURL: String? = null
        get() {
            if (field != null) {
                // Any one of these conditions hides a stored URL. For example, with a field of
                // "m", not in briefing, resources false and slow draw enabled, the getter returns
                // "m"; disabling slow draw makes it return null.
                if ((FlipboardManager.instance.inBriefing
                                        && FlipboardManager.instance.isTablet)
                                || FlipboardManager.resources
                                || !FlipboardManager.instance.isSlowDrawEnabled) {
                    return null
                }
            }
            return field
        }

    /**
     * Defaults to -1 rather than 0 when the key is absent.
     */
    var noItemStatus: Int = -1

    var canAutoplay = true
    var canSaveImage = true

    var videoInfo: Ad.VideoInfo? = null

    var text: String? = null

    var magazineTarget: String? = null
    var magazineVisibility: String? = null

    var groups: List<SidebarGroup>? = null

    var pinnedNotification: Boolean = false

    var time: Long = 0

    var urlsToPrepareForMinimalOffline: List<String>? = null

    var invite: Invite? = null

    var article: FeedArticle? = null

    val size: AdSize? = null

    var metricValues: AdMetricValues? = null

    var dfpUnitId: String? = null
    var hashCode: Long = 0
    var EOS: Boolean = false
    var visibilityDisplayName: String? = null
}
