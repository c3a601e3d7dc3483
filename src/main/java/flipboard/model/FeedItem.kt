/*
 * Holds one feed entry as read from the server and derives display, ad, social and flag-reporting
 * facts from it. Many getters defer to primaryItem, the first non-comment referring item, so
 * attribution, likes, captions and reporting follow that item rather than this one. Commentary is
 * the shared mutable state: isLiked, setActivity, setNewCommentary and setShared change it, and
 * each posts at least the observer notification through runOnUiThread. notifyCommentaryChanged
 * then reaches observers that are held only by weak reference. The stripped title and text, the
 * like target and the stripped excerpt are computed once and cached on the item.
 */
package flipboard.model

import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import flipboard.activities.SettingsFragment
import flipboard.engagement.MetricValueFormatter
import flipboard.service.FLAdManager
import flipboard.service.FeedItemPreloader
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.LazyValue
import flipboard.toolbox.neitherContainsOther
import java.lang.ref.WeakReference
import kotlin.math.abs

class FeedItem : ItemFromServer {
    /**
     * Marked transient, as are the fields below, so Java serialization and serializers that honour
     * transient skip them. This value starts at 0, so shouldFetchActivity is true for any
     * non-negative time until setActivity runs.
     */
    @Transient
    private var activityExpires: Long = 0
    /**
     * flintAd reads its ad from here, and adMetricValues falls back to that ad's metric_values.
     */
    @Transient
    var adHolder: FLAdManager.PlacedAd? = null
    @Transient
    var dfpUnifiedNativeAd: UnifiedNativeAd? = null
    /**
     * Walked upward by findAdditionalUsage, so a grouped item also reports its group's usage
     * entries.
     */
    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var facebookNativeAd: NativeAd? = null
    /**
     * Weak references let an observer be collected without calling removeObserver first. Cleared
     * entries are pruned during notifyCommentaryChanged.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyValue { ArrayList<WeakReference<CommentaryChangedObserver>>(5) }
    /**
     * Built on first use by CommentaryResult.Item.make(). setNewCommentary and setActivity replace
     * it, and setShared and the isLiked setter pass it to MetricValueFormatter.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by LazyValue { CommentaryResult.Item.make() }
    @Transient
    var hideAvatar: Boolean = false
    @Transient
    var hideCaptionInAttribution: Boolean = false

    var strippedExcerptText: String? = null
        /**
         * Synchronized so that two threads reading at once cannot both convert the excerpt. The
         * result is cached in the backing field. While excerptText is null and nothing is cached,
         * the getter returns null and checks again on the next read.
         */
        @Synchronized get() {
            if (field == null) {
                val excerptText = excerptText
                if (excerptText != null) {
                    val content = HttpUtil.stripHTML(excerptText)
                    strippedExcerptText = stripInitialIndentsAndNewlines(content)
                    // Clearing the excerpt means excerptText reads null after the first
                    // read of this property.
                    this.excerptText = null
                }
            }
            return field
        }

    @delegate:Transient
    val itemForFlipboardLike: FeedItem? by lazy {
        val mainItem = primaryItem
        val mainItemSocialId = mainItem.flipboardSocialActivityId
        val ownSocialId = flipboardSocialActivityId

        when {
            mainItem.canLike && mainItem.service == "flipboard" && mainItemSocialId.isNullOrBlank().not() -> {
                mainItem
            }

            canLike && ownSocialId.isNullOrBlank().not() -> {
                this
            }

            else -> null
        }
    }

    @delegate:Transient
    val plainText: String? by lazy { text?.let { HttpUtil.stripHTML(it) } }

    val flintAd: Ad? get() = adHolder?.ad

    @delegate:Transient
    val strippedTitle: String? by lazy { title?.let { HttpUtil.stripHTML(it) } }

    constructor() {}

    /**
     * Builds an author-style item from a section link. The image carries only the link's image URL
     * and no sizes.
     */
    constructor(link: FeedSectionLink) : super() {
        service = link.service
        authorUsername = link.username
        userid = link.userID
        authorDisplayName = link.title
        sourceURL = link.sourceURL
        authorImage = Image(link.imageURL, null, null, null, null)
    }

    constructor(type: String) : super() {
        this.type = type
    }

    /**
     * Likes are looked up on the user's account for socialServiceName(), so a flipboard-socialized
     * item checks the flipboard account. With no such account the getter is false and the setter
     * does nothing.
     */
    var isLiked: Boolean
        get() {
        val user = FlipboardManager.Companion.instance.user
        val account = user.getAccountForService(socialServiceName())
        return account != null && MetricValueFormatter.hasLikeFrom(commentary, account)
    }

        set(shouldSet) {
        val user = FlipboardManager.Companion.instance.user
        val account = user.getAccountForService(socialServiceName())

        if (account != null) {
            // Observers are told only when setLiked reports a real change. The commentary itself
            // is changed on the caller's thread, and only the notification is posted to the UI
            // thread.
            val hasChanged = MetricValueFormatter.setLiked(commentary, shouldSet, account)
            if (hasChanged) {
                FlipboardManager.Companion.instance.runOnUiThread { notifyCommentaryChanged() }
            }
        }
    }


    /**
     * Follows original before originalFlip, recursively, down to the deepest item that has
     * neither. An item with neither link returns itself.
     */
    fun findOriginal(): FeedItem {
        return original?.findOriginal()
                ?: originalFlip?.findOriginal()
                ?: this
    }

    /**
     * Own entries go in first and the parent chain's entries after them, so on a duplicate key the
     * ancestor's value wins. For example, own {a=1} with a parent holding {a=2, b=3} gives {a=2,
     * b=3}.
     */
    fun findAdditionalUsage(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        additionalUsage?.let { map += it }
        parentGroup?.findAdditionalUsage()?.let { map += it }
        return map
    }

    /**
     * These four getters fall back to 300 by 250 when dfp_ad_sizes is null or empty, because
     * minOrNull and maxOrNull return null on an empty list.
     */
    val minDfpAdWidth: Int get() {
        return dfp_ad_sizes?.map { it.getWidth() }?.minOrNull() ?: 300
    }

    val maxDfpAdWidth: Int get() {
        return dfp_ad_sizes?.map { it.getWidth() }?.maxOrNull() ?: 300
    }

    val minDfpAdHeight: Int get() {
        return dfp_ad_sizes?.map { it.getHeight() }?.minOrNull() ?: 250
    }

    val maxDfpAdHeight: Int get() {
        return dfp_ad_sizes?.map { it.getHeight() }?.maxOrNull() ?: 250
    }

    /**
     * item has an image suitable for large display or cover.
     *
     * @return boolean
     */
    fun canShowOnCover(): Boolean {
        val inlineImage = inlineImage
        val albumArtImage = albumArtImage
        val image = image

        return inlineImage?.canShowOnCover() == true
                || albumArtImage?.canShowOnCover() == true
                || image?.canShowOnCover() == true
    }

    /**
     * This item's own image is taken first, then the images of inline items of type image. Items
     * without an availableImage or whose image is noCrop are dropped before take. A count of 0
     * gives an empty list, and a negative count makes take throw IllegalArgumentException.
     */
    fun getCroppableImages(count: Int): List<Image> {
        return listOf(this).plus(inlineItems.orEmpty().filter { it.isImage })
                .mapNotNull { it.availableImage }
                .filter { it.noCrop().not() }
                .take(count)
    }

    /** Return the best url to use in the current context.
     *
     * The large url is used for gifs when animating gifs is enabled.
     */
    fun getBestUrl(width: Int, height: Int): String? {
        val image = availableImage ?: return null

        // The animate_gifs preference defaults to SettingsFragment.isHighMemoryDevice. When it is
        // off, gifUrl is null and the best-fit URL is used.
        val gifUrl = image.largeURL?.let {
            val preference = FlipboardManager.Companion.instance.preferences
            val animate = preference.getBoolean("animate_gifs", SettingsFragment.isHighMemoryDevice)
            if (animate) {
                HttpUtil.buildPath(null, HttpUtil.normalizeUrl(it))
            } else null
        }
        gifUrl?.let {
            // The substring test runs on the normalized path, but the raw largeURL is what gets
            // returned. Any path containing "gif" anywhere qualifies.
            if (it.contains("gif")) {
                return image.largeURL
            }
        }

        return image.getBestFitUrl(width, height)
    }


    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        // Unlike also requires everything canLike(service) requires.
        return canLike(service) && service.supportsUnlike && canUnlike
    }


    fun canShare(service: ConfigService): Boolean {
        // The service must offer at least one share button title key. Otherwise sharing is refused
        // even when both canShare flags are true.
        return canShare && service.canShare && (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        return sectionLinks?.firstOrNull { link -> link.isType(sectionLinkType) }
    }

    fun hasReferredByItems(): Boolean {
        return referredByItems?.isNotEmpty() == true
    }

    fun isType(type: String): Boolean {
        return type == this.type
    }

    val isActivityItem: Boolean get() {
        return isType("activity")
    }

    val isAlbum: Boolean get() {
        return isType("album")
    }

    val isAMP: Boolean get() {
        return !TextUtils.isEmpty(sourceAMPURL)
    }

    val isAudio: Boolean get() {
        return isType("audio")
    }

    private val isComment: Boolean get() {
        return "comment" == this.type
    }

    val isImage: Boolean get() {
        return isType("image")
    }

    /**
     * @return true if this object is from Flipboard
     */
    val isFlipboardItem: Boolean get() {
        val service = service

        // The match is case-insensitive here, while isGoogleReaderItem compares service with
        // case-sensitive equality.
        return service != null && (service.equals("flipboard", true)
                || service.equals("googlereader", true))
    }

    val isFlipmagItem: Boolean get() {
        return sourceMagazineURL != null
    }

    /**
     * @return true if this object is from Google Reader
     */
    val isGoogleReaderItem: Boolean get() {
        if (service == "googlereader") {
            if (sectionID == "googlereader") {
                return true
            }
            val sectionId = sectionID
            if (sectionId != null && sectionId.startsWith("auth/googlereader")) {
                return true
            }
        }
        return false
    }

    val isGroup: Boolean get() {
        return isType("group")
    }

    val isLikeSubtype: Boolean get() {
        return "like" == subtype
    }

    val isMultiPage: Boolean get() {
        // Elvis binds tighter than the comparison, so this is (span ?: 0) > 0. A span of 2 gives
        // true, and a missing span gives false.
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: 0 > 0
    }

    val isNativeAd: Boolean get() {
        return isType("native-ad")
    }

    val isMraidAd: Boolean get() {
        return isType("mraid")
    }

    val isMraidAdx: Boolean get() {
        return isType("mraid-adx")
    }

    val isNativeAdx: Boolean get() {
        return isType("native-adx")
    }


    /**
     * A first DFP size of 1 by 1 marks the full-bleed variant. Any other first size, or no sizes
     * at all, gives false.
     */
    val isMraidAdxFullBleed: Boolean get() {
        if (isType("mraid-adx")) {
            dfp_ad_sizes?.firstOrNull()?.let {
                return it.getWidth() == 1 && it.getHeight() == 1
            }
        }
        return false
    }


    /**
     * Recurses through refersTo, so a wrapper item counts when the item it refers to is an MRAID
     * or native ADX ad.
     */
    val isAdWithWebView: Boolean get() {
        if (isMraidAd || isMraidAdx || isNativeAdx) {
            return true
        }
        return refersTo?.isAdWithWebView ?: false
    }

    val isDfpRedirect: Boolean get() {
        return isType("dfp-redirect")
    }

    val isPagebox: Boolean get() {
        return isType("pagebox")
    }

    val isPost: Boolean get() {
        return isType("post")
    }

    val isPromotedAction: Boolean get() {
        return isType("promotedAction")
    }

    /**
     * @return true if this is a promoted video or has a VAST link
     */
    val isVideoAd: Boolean get() {
        return isType("promotedVideo") || vast != null
    }

    /**
     * @return true if this item has a VAST link
     */
    val isVast: Boolean get() {
        return vast != null
    }

    val isRateMe: Boolean get() {
        return isType("synthetic-rate-me")
    }

    val isRoundUp: Boolean get() {
        return similarItems?.isNotEmpty() == true
    }


    val isSection: Boolean get() {
        return isType("section")
    }

    val isSectionCover: Boolean get() {
        return isType("sectionCover")
    }

    val isSidebar: Boolean get() {
        return isType("sidebar")
    }

    val isStatus: Boolean get() {
        return isType("status")
    }

    val isStoryBoard: Boolean get() {
        // True only while bug reporting is enabled, whatever the render hints say.
        val isBugReportMode = FlipboardManager.Companion.instance.reportBugEnabled
        return isBugReportMode && groupRenderHints?.preferredLayoutStyle == "carousel"
    }

    /**
     * @return true if this is a video item
     */
    val isVideo: Boolean get() {
        return isType("video")
    }

    val isBriefingTopicCard: Boolean get() {
        return isType("topic_card")
    }

    val isAttributionAdd: Boolean get() {
        // A status from the twitter service counts as a tweet, not as an add.
        return !isAttributionTweet && "status" == this.type
    }

    val isAttributionLike: Boolean get() {
        return "like" == this.type
    }

    val isAttributionTweet: Boolean get() {
        return "twitter" == service
    }

    fun hasServiceItem(): Boolean {
        // True when a non-comment referring item stands in as the primary item.
        return primaryItem !== this
    }

    fun hideTimelineDate(): Boolean {
        // A dateCreated of 0 is treated like a missing date.
        return hideTimelineDate || dateCreated == 0L
    }

    fun canShareUrl(): Boolean {
        return canShareLink && (sourceURL?.isNotEmpty() == true)
    }

    /**
     * Duplicates are not checked, so adding the same observer twice stores two entries.
     * removeObserver drops every entry that refers to it.
     */
    fun addObserver(observer: FeedItem.CommentaryChangedObserver): Boolean {
        return commentaryChangedObservers.add(WeakReference(observer))
    }

    fun removeObserver(observer: FeedItem.CommentaryChangedObserver) {
        // The matches are collected first and removed afterwards, so the list is never changed
        // while it is being iterated.
        val wrObservers = commentaryChangedObservers.filter { it.get() === observer }
        wrObservers.forEach { commentaryChangedObservers.remove(it) }
    }

    private fun notifyCommentaryChanged() {
        // Iterating over a copy allows entries to be removed inside the loop without a
        // ConcurrentModificationException. This method does not switch threads itself, and its
        // callers post it to the UI thread.
        commentaryChangedObservers.toList().forEach { observer ->
            val state = observer.get()
            if (state != null) {
                state.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(observer)
            }
        }
    }


    interface CommentaryChangedObserver {
        /**
         * called when the commentary or activity in a feed item changes
         *
         * @param item
         */
        fun onCommentaryChanged(item: FeedItem)
    }

    /**
     * A null activity is ignored. The expiry is stored inside the posted runnable, so
     * shouldFetchActivity still sees the old expiry until that runnable runs.
     */
    fun setActivity(activity: CommentaryResult.Item?, expires: Long) {
        activity?.let {
            FlipboardManager.Companion.instance.runOnUiThread(Runnable {
                activityExpires = expires
                // hasChanged must be computed before commentary is replaced, because it compares
                // the current value with the incoming one.
                val hasChanged = commentary.hasChanged(activity)
                this.commentary = commentary.withActivity(activity)
                if (hasChanged) {
                    notifyCommentaryChanged()
                }
            })
        }
    }

    @JvmOverloads
    fun setNewCommentary(newCommentary: CommentaryResult.Item?, reset: Boolean = true) {
        newCommentary?.let { comment ->
            FlipboardManager.Companion.instance.runOnUiThread(Runnable {

                val oldCommentary = commentary.commentary
                val newCommentary = comment.commentary

                // When either list is null, nothing is merged, but observers are still notified
                // below.
                if (oldCommentary != null && newCommentary != null) {
                    if (reset) {
                        // In reset mode, facepile entries from the old list are copied into the
                        // new list when the new list has none, so a reload does not lose them. The
                        // incoming list itself is mutated before it becomes the commentary.
                        val itemContainFacePile = newCommentary.toList().any { it.isFacepile() }
                        if (!itemContainFacePile) {
                            oldCommentary.filter { it.isFacepile() }.forEach {
                                newCommentary.add(it)
                            }
                        }
                        commentary = comment
                    } else {
                        // In paging mode, entries are appended to the existing list, and only the
                        // page key matching the first new entry's type is advanced. An empty page
                        // maps to "" and leaves every key unchanged.
                        oldCommentary.addAll(newCommentary)

                        when (if (newCommentary.isEmpty()) "" else newCommentary[0].type) {
                            "comment" -> commentary.commentsPageKey = comment.commentsPageKey
                            "share" -> commentary.sharesPageKey = comment.sharesPageKey
                            "like" -> commentary.likesPageKey = comment.likesPageKey
                        }
                    }
                }

                notifyCommentaryChanged()
            })
        }
    }

    fun canFetchActivity(): Boolean {
        return FeedItemPreloader.supportedTypes.contains(this.type) && canFetchCommentary
    }

    fun shouldFetchActivity(now: Long): Boolean {
        // The check is inclusive, so an item whose expiry equals now is due for a fetch.
        return activityExpires <= now
    }


    fun setShared() {
        FlipboardManager.Companion.instance.runOnUiThread(Runnable {
            // Uses the item's service directly, not socialServiceName(). Without an account for
            // that service, nothing changes and no observer is notified.
            FlipboardManager.Companion.instance.user.getAccountForService(service)?.let {
                MetricValueFormatter.setShared(commentary, true, it)
                notifyCommentaryChanged()
            }
        })
    }


    /**
     * Recurses into cross posts, so activity on any cross post counts for this item.
     */
    fun hasAnyActivity(): Boolean {
        if (commentary.anyActivity()) {
            return true
        }
        val crossPosts = crossPosts
        return crossPosts?.any { it.hasAnyActivity() } ?: false
    }

    fun canShowFullBleedImage(widthRatio: Float, heightRatio: Float): Boolean {
        val image = availableImage ?: return false
        if (nsfw > 0) {
            return false
        }
        // Screen pixels are divided by density to get density-independent sizes. For example, a
        // 1080 by 1920 px screen at density 3 with both ratios at 1 needs an image at least 360 by
        // 640. Its aspectRatio() must then be within 0.5 of 0.5625.
        val density = FlipboardManager.Companion.instance.resources.displayMetrics.density
        val width = DisplayUtil.getScreenWidthPixels() * widthRatio / density
        val height = DisplayUtil.getScreenHeightPixels() * heightRatio / density

        // Don't show the image full-bleed if its too small
        if (image.original_width < width || image.original_height < height) {
            return false
        }

        if (!image.canShowFullBleed()) {
            return false
        }

        return abs(image.aspectRatio() - (width / height)) < 0.5
    }


    fun hasDoubleChinAttribution(): Boolean {
        val mainItem = primaryItem
        val original = mainItem.findOriginal()
        val isFlipboard = mainItem.service != null && "flipboard" == mainItem.service
        // Both this method and hasRetweetAttribution require the primary item to have a distinct
        // original. They are split only by whether the primary item's service is flipboard.
        return original !== mainItem && isFlipboard
    }

    fun hasRetweetAttribution(): Boolean {
        val mainItem = primaryItem
        val original = mainItem.findOriginal()
        val isFlipboard = mainItem.service != null && "flipboard" == mainItem.service
        return original !== mainItem && !isFlipboard
    }

    fun hasSocialContext(): Boolean {
        return isStatus || referredByItems?.isNotEmpty() == true
    }

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null } ?: false
    }


    fun socialServiceName(): String? {

        // socialId falls back to id only when flipboardSocialId is null, so the check holds
        // whenever flipboardSocialId is set.
        return if (socialId != null && flipboardSocialId != null && socialId == flipboardSocialId) {
            "flipboard"
        } else {
            service
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !== this) {
            // Items match on id together with the hashCode property, and hashCode() mixes the same
            // two values, so equal items hash alike.
            val otherItem = other as? FeedItem ?: return false

            if (otherItem.id != id ||
                    otherItem.hashCode != hashCode) {
                return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        // For example, id "x" and hashCode property h give "x".hashCode() * 31 + h.hashCode(). A
        // null id contributes 0.
        return (id?.hashCode() ?: 0) * 31 + hashCode.hashCode()
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isNotEmpty() == true
    }


    fun isAuthor(user: User): Boolean {
        val authorId = primaryItem.userid
        // A null uid or a uid of "0" never counts as the author. The check uses the primary item's
        // userid.
        return user.uid != null && "0" != user.uid && user.uid == authorId
    }

    val customizerVideoUrl: String? get() {
        return customizer?.url
    }

    fun hasSameSourceUrl(other: FeedItem): Boolean {
        // Each side falls back to its refersTo item's URL. When the first side has no URL at all,
        // the result is false.
        val firstSourceURL = sourceURL ?: refersTo?.sourceURL
        val secondSourceUrl = other.sourceURL ?: other.refersTo?.sourceURL
        return firstSourceURL != null &&
                firstSourceURL == secondSourceUrl

    }

    val captionText: String?
        get() {
            val firstItem = primaryItem
            // Retweet text gives no caption at all.
            if (firstItem.isRetweetText) {
                return null
            }
            // if it is a tweet and it has an original, but not a retweet
            val tweet = firstItem.isAttributionTweet
            val reTweet = tweet && !firstItem.isRetweetText && firstItem.findOriginal() != firstItem

            val referred = referredByItems?.firstOrNull()

            return when {
                reTweet -> {
                    this.plainText
                }
                // A referring item's text is used only when it is non-empty, is not retweet text,
                // and neither it nor the title contains the other.
                referred?.plainText.isNullOrEmpty().not() && referred?.isRetweetText == false && neitherContainsOther(title, referred?.plainText) -> {
                    referred?.plainText
                }

                else -> { // either way use the main text
                    this.captionItem?.text
                }
            }
        }

    val activityId: String get() {
        var sectionSocialId: String? = null
        // For a section item, the section's social id comes first. After that comes the flipboard
        // social id when the item is socialized to flipboard, and last the id. The !! throws
        // NullPointerException if the id is needed and missing.
        if (isSection) {
            sectionSocialId = section?.socialId
        }
        if (sectionSocialId != null) {
            return sectionSocialId
        }

        val socialServiceName = this.socialServiceName()
        return if ("flipboard" == socialServiceName && flipboardSocialId != null) {
            flipboardSocialId!!
        } else id!!
    }

    val adMetricValues: AdMetricValues? get() {
        return metricValues ?: flintAd?.metric_values
    }

    val articleUrl: String? get() {
        return article?.url
    }

    val authorSectionLink: FeedSectionLink? get() {
        return getSectionLink("author")
    }

    /**
     * Returns the first valid image: the poster image of a video,
     * then the image of an album sub item, then the item's own images.
     */
    val availableImage: Image? get() {

        // The poster image is used only for video items and only when it is valid. Album items
        // check their sub items recursively before the item's own images.
        val posterImage = posterImage
        if (isVideo && posterImage?.isValid() == true) {
            return posterImage
        }

        if (isAlbum) {
            val albumSubItemImage = items?.asSequence()?.map { it.availableImage }?.firstOrNull { it?.isValid() == true }
            if (albumSubItemImage != null) {
                return albumSubItemImage
            }
        }

        return listOf(inlineImage, albumArtImage, image).firstOrNull { it?.isValid() == true }
    }

    /**
     * @return `FeedItem` that should be displayed as the caption of an item
     */
    val captionItem: FeedItem? get() {
        val mainItem = primaryItem
        val plainText = mainItem.plainText
        // The primary item becomes the caption only when it is a different item with non-empty
        // plain text that neither contains nor is contained in this title.
        return if (mainItem !== this && !TextUtils.isEmpty(plainText) && neitherContainsOther(title, plainText))
            mainItem
        else
            null
    }

    val detailSectionLink: FeedSectionLink? get() {
        return getSectionLink("link")
    }


    val contentConfigService: ConfigService? get() {
        return contentService?.let {
            FlipboardManager.Companion.instance.findService(it)
        }
    }

    val galleryCustomizations: List<GalleryCustomizations>? get() {
        return itemRenderHints?.galleryLayout
    }

    val inlineH264VideoItem: FeedItem? get() {
        return inlineItems?.firstOrNull { item -> item.isVideo && item.h264URL != null }
    }

    val inlineH264OrYoutubeVideoItem: FeedItem? get() {
        return inlineItems?.firstOrNull { item ->
            item.isVideo && (item.h264URL != null ||
                    "youtube.com" == item.sourceDomain && item.sourceURL != null)
        }
    }

    val imageCount: Int
        get() {
            var imageCount = 0
            // Counts the item's own image when it is croppable, plus one for each inline image
            // item with a croppable image. The result matches the size of getCroppableImages with
            // no limit.
            availableImage?.takeIf { !it.noCrop() }?.let {
                imageCount++
            }
            inlineItems?.forEach { inlineItem ->
                if (inlineItem.isImage && inlineItem.availableImage?.takeIf { !it.noCrop() } != null) {
                    imageCount++
                }
            }

            return imageCount
        }

    val imageUrl: String? get() {
        // Show poster image for videos
        val posterImage = posterImage
        // Unlike availableImage, the poster image is returned here without a validity check.
        if (isVideo && posterImage != null) {
            return posterImage.image
        }

        if (isAlbum) {
            val itemImageUrl = items?.mapNotNull { it.imageUrl }?.firstOrNull()
            itemImageUrl?.let {
                return itemImageUrl
            }
        }

        // The order is by size first and source second. Every medium URL is tried across the
        // inline, album art and main images before any large URL, and small URLs come last.
        return inlineImage?.mediumURL
                ?: albumArtImage?.mediumURL
                ?: image?.mediumURL
                ?: (inlineImage?.largeURL
                        ?: albumArtImage?.largeURL
                        ?: image?.largeURL
                        ?: inlineImage?.smallURL
                        ?: (albumArtImage?.smallURL
                                ?: image?.smallURL))
    }

    val idString: String? get() {
        return id?.toString()
    }

    /**
     * Nullable form of activityId that skips the section lookup and returns a null id instead of
     * throwing.
     */
    val itemActivityId: String? get() {
        val socialServiceName = this.socialServiceName()
        return if ("flipboard" == socialServiceName && flipboardSocialId != null) {
            this.flipboardSocialId
        } else {
            this.id
        }
    }

    /**
     * @return the url of the largest available image
     */
    val largestUrl: String? get() {
        // The maximum values ask getBestFitUrl for the biggest size. On an animated gif, largeURL
        // is returned as in getBestUrl.
        return getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)
    }

    val magazineSectionLink: FeedSectionLink? get() {
        return getSectionLink("magazine")
    }

    val communitySectionLink: FeedSectionLink? get() {
        return getSectionLink("community")
    }

    val moreStoriesSectionLink: FeedSectionLink? get() {
        return getSectionLink("moreStories")
    }

    val moreStoriesUserSectionLink: FeedSectionLink? get() {
        return getSectionLink("moreStoriesUser")
    }

    val optOutSectionLink: FeedSectionLink? get() {
        return sectionLinks?.firstOrNull { it.type == "subsection" && it.linkType == "feature" }
    }

    val multiPageSpan: Int get() {
        // Reports -1 when no span is set, while isMultiPage treats a missing span as 0.
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    }

    val originalHeight: Int get() {
        return availableImage?.original_height ?: 0
    }

    val originalWidth: Int get() {
        return availableImage?.original_width ?: 0
    }

    val overlayCustomizations: List<OverlayCustomizations>? get() {
        return itemRenderHints?.overlays
    }

    val itemRenderHints: CustomizationsRenderHints? get() {
        return customizer?.customizations?.itemRenderHints
    }

    val articlePartnerID: String? get() {
        return article?.partnerID ?: partnerID
    }

    val primaryItem: FeedItem get() {
        // Comments are skipped, so the first non-comment referrer stands in. If every referrer is
        // a comment, or there are none, the item is its own primary item.
        return referredByItems?.firstOrNull { !it.isComment } ?: this
    }

    /**
     * Return the section links of this item that are topics
     */
    val relatedTopics: List<FeedSectionLink> get() {
        return sectionLinks?.filter { it.isType("topic") } ?: emptyList()
    }

    val sectionIdToReportWhenFlagged: String? get() {
        // The reason's first section link takes precedence over this item's sectionID.
        var sectionIdToReportWhenFlagged = reason?.sectionLinks?.firstOrNull()?.remoteid ?: sectionID

        // Cover stories are reported with the section id of the author's section link instead.
        if ("auth/flipboard/coverstories" == sectionIdToReportWhenFlagged) {
            var item = primaryItem // Let's check the primary item's section links first
            // The fallback to this item happens only when the primary item has no section links at
            // all. A primary item whose links lack an author link stops the search there.
            if (item.sectionLinks.isNullOrEmpty()) { // If not found
                item = this // try this item's section links
            }
            val sectionLink = item.authorSectionLink

            // Only a non-empty remote id replaces the cover stories id. Otherwise that id is
            // reported unchanged.
            if (sectionLink != null && (sectionLink.remoteid != null && sectionLink.remoteid!!.isNotEmpty())) { // If it's a remote id, use the given remote id
                sectionIdToReportWhenFlagged = sectionLink.remoteid
            }
        }
        return sectionIdToReportWhenFlagged
    }

    val socialId: String? get() {
        return flipboardSocialId ?: id
    }

    val topicSectionLink: FeedSectionLink? get() {
        return getSectionLink("topic")
    }

    companion object {
        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80
        const val CONTENT_QUALITY_HIGH = "high"

        /**
         * Replaces line breaks and tabs within the first characters of the excerpt with spaces;
         * the rest of the excerpt is kept as it is.
         */
        private fun stripInitialIndentsAndNewlines(content: String): String {
            var stringToSearch = content
            var contentAfter80Characters: String? = null
            if (stringToSearch.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                // Only the first n characters of the excerpt are stripped
                contentAfter80Characters = stringToSearch.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, stringToSearch.length)
                stringToSearch = stringToSearch.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
            }
            // "\r\n" is replaced before "\n" so that a Windows line break becomes one space
            // instead of two.
            stringToSearch = stringToSearch.replace("\r\n", " ")
                    .replace("\n", " ")
                    .replace("\t", " ")
            // For example, a 100-character excerpt has its first 80 characters cleaned and its
            // last 20 appended unchanged. Text of 80 characters or fewer is cleaned in full.
            return if (contentAfter80Characters != null)
                stringToSearch + contentAfter80Characters
            else
                stringToSearch
        }
    }


}
