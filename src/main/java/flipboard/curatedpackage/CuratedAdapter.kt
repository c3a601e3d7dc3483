/*
 * Builds and maintains the flat row list behind a RecyclerView that shows a curated package feed.
 * addItem takes each incoming ValidItem. On the first call it may add a sponsor row and, with a
 * feed config, a cover row. appendItems then expands a group into header, member and actions rows,
 * or gives a single item its own row with an optional divider, and createViewItem picks the row
 * class. updateTrailingItems finishes the list, placeAd inserts ad rows at eligible indexes and
 * drops earlier web-view ads, and reset empties it. items and needsDivider are the shared state,
 * and each change is paired with a RecyclerView notify call.
 */
package flipboard.curatedpackage

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.board.AdViewCleaner
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.model.AudioItem
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.service.AdManager
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.Log

/**
 * Adapter whose rows are PackageItem values; layoutManager is read only for visibleItems,
 * adManager tracks ad slots, and feedConfig and showPackageActions change which rows get appended.
 */
internal class CuratedAdapter(
        private val layoutManager: LinearLayoutManager,
        private val adManager: AdManager,
        private val section: Section,
        private val actionHandler: SectionFeedView.ActionHandler,
        private val adEventHandler: PackageAdapter.AdActions,
        private val feedConfig: NglFeedConfig?,
        private val showPackageActions: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ordered rows shown by the adapter; every insert or removal below is matched by a notify call
     * on the same index so the RecyclerView stays in step with it.
     */
    private val items = mutableListOf<PackageItem>()

    /**
     * True when the next standalone item should be preceded by a divider: set after a group is
     * appended and on reset, cleared once a standalone row is added, and also read by
     * updateTrailingItems.
     */
    private var needsDivider = true

    companion object {
        /**
         * Size used when neither the feed config nor the items supply one.
         */
        private val defaultSize = ValidItem.Size.Small
        private val log = Log.getLog("curated package")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            createPackageViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindHolder(holder as PackageViewHolder, position)

    /**
     * The items that are currently visible to the user
     */
    val visibleItems: List<PackageItem>
        get() {
            val size = itemCount
            return if (size == 0) {
                listOf()
            } else {
                // findFirstVisibleItemPosition and findLastVisibleItemPosition return
                // RecyclerView.NO_POSITION (-1) when nothing is laid out, so both ends are clamped
                // into 0..size-1; with 10 rows and -1 from both, the range becomes 0..0 and one
                // row is returned.
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition().coerceIn(0, size-1)
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition().coerceIn(0, size-1)
                // subList returns a view backed by items rather than a copy, so later changes to
                // the adapter show through it.
                items.subList(firstVisibleItemPosition, lastVisibleItemPosition + 1)
            }
        }

    /**
     * Clears all rows; the divider flag goes back to true, though no divider is added while the
     * list is still empty.
     */
    fun reset() {
        items.clear()
        notifyDataSetChanged()
        needsDivider = true
    }

    /**
     * Appends one incoming item as one or more rows and notifies the inserted range; only when the
     * list is empty does it also consider the sponsor and cover rows.
     */
    fun addItem(item: ValidItem<FeedItem>, section: Section) {
        var positionStart = items.size
        var offset = 0
        // The sponsor header goes first, at position 0, and only for the first batch.
        // positionStart was captured before it; the range notify below starts after the sponsor
        // row.
        if (positionStart == 0) addSponsoredAuthor(section)

        // Null unless the incoming item is itself a section cover, which decides below whether it
        // is replaced by a copy or preceded by a synthetic cover.
        val adapterItem = item as? SectionCoverItem<FeedItem>
        val config = feedConfig

        // The cover logic runs only for the first batch and only when a feed config exists;
        // otherwise the item is appended as is.
        if (config != null && positionStart == 0) {
            val configImage = config.headerImageURL?.let {
                ValidImage.create(it)
            }

            val authorSectionLink = config.headerAuthorRemoteId?.let {
                ValidSectionLink(it)
            }

            val authorImage = config.headerAuthorAvatarURL?.let {
                ValidImage.create(it)
            }

            // Without an incoming cover a synthetic one is made; each header field prefers the
            // config value and falls back to section data, so the author link comes from
            // headerAuthorRemoteId or else is built from section.userId.
            val coverItem = if (adapterItem == null) {
                val authorDisplayName = config.headerAuthorName ?: section.authorName
                val syntheticItem = FeedItem()
                syntheticItem.type = "synthetic-section-cover"
                syntheticItem.authorDisplayName = authorDisplayName
                SectionCoverItem(
                        ItemCore("synthetic-section-cover", syntheticItem, null, null, "default", null, null),
                        section.displayTitle.orEmpty(),
                        configImage,
                        config.headerDescription ?: section.tocSection.description,
                        AuthorCore(
                                authorDisplayName,
                                authorSectionLink ?: section.userId?.let { id ->
                                    ValidSectionLink("flipboard/user%2F$id")
                                },
                                authorImage ?: section.meta2.authorImage?.toValidImage(),
                                section.meta2.authorUsername
                        )
                )
            } else {
                // An incoming cover is copied with config values overriding image, description and
                // author fields wherever the config sets them; the original cover is not added
                // itself.
                adapterItem.copy(
                        image = configImage ?: adapterItem.image,
                        description = config.headerDescription ?: adapterItem.description,
                        author = adapterItem.author.copy(
                                authorDisplayName = config.headerAuthorName ?: adapterItem.authorDisplayName,
                                authorSectionLink = authorSectionLink ?: adapterItem.authorSectionLink,
                                authorImage = authorImage ?: adapterItem.authorImage

                        )
                )
            }
            offset += appendItems(items, coverItem)

            // A synthetic cover only precedes the real item, so the item is still appended; when
            // the item was the cover, the copy already stands for it.
            if (adapterItem == null) {
                offset += appendItems(items, item)
            }
        } else {
            offset += appendItems(items, item)
        }

        // notifyItemRangeInserted reports the count returned by appendItems, which counts every
        // row it adds.
        if (offset > 0) {
            // For example sponsor, cover and one item give size 3 and offset 2, so rows 1 and 2
            // are reported.
            notifyItemRangeInserted(items.size - offset, offset)
        }
    }

    /**
     * Inserts a sponsor row at index 0 when the section's sponsored author has a non-blank name;
     * it is called only while items is empty, so index 0 is also the end of the list.
     */
    private fun addSponsoredAuthor(section: Section) {
        val sponsoredAuthor = section.meta2.sponsoredAuthor
        val sponsorName = sponsoredAuthor?.authorDisplayName

        if (!sponsorName.isNullOrBlank()) {
            val sponsor = SponsorPackageItem(
                    name = sponsorName,
                    image = sponsoredAuthor?.authorImage?.toValidImage()
            )

            items.add(sponsor)
            notifyItemInserted(0)
        }
    }

    /**
     * The last row is dropped only when the last append was a standalone item (needsDivider
     * false), there are at least two rows and the config sets hideLastItemInFeed; with 8 rows, row
     * 7 is removed and notified.
     */
    fun updateTrailingItems() {
        val itemCount = items.size
        val config = feedConfig

        if (!needsDivider && itemCount > 1 && config != null && config.hideLastItemInFeed) {
            // the feed config asks for the last item to be hidden
            items.removeAt(itemCount-1)
            notifyItemRemoved(itemCount-1)
            log.d { "[${section.displayTitle}] - ${itemCount-1} (special NglFeedConfig rule: hideLastItemInFeed)" }
        }
        // An ActionsItem row is appended only when showPackageActions is false.
        if (!showPackageActions) {
            items.add(ActionsItem())
            // The new row is at the last position of the list.
            notifyItemInserted(items.size - 1)
            log.d { "[${section.displayTitle}] + ${items.size - 1} (PackageActions)" }
        }
    }

    /**
     * @return the number of items added to the feed
     */
    private fun appendItems(
            itemList: MutableList<PackageItem>,
            item: ValidItem<FeedItem>
    ): Int = if (item is FranchiseItem<FeedItem>) {
        // Group branch: an optional header when the title is non-blank, one row per supported
        // member, then an actions row when the group has a section link; offset counts each of
        // these rows.
        var offset = 0
        if (!item.title.isNullOrBlank()) {
            log.d { "[${section.displayTitle}] + ${itemList.size} (GroupHeader: ${item.title})" }
            itemList += GroupHeaderItem(franchiseItem = item)
            offset++
        }

        // When the group is numbered, tags run 1, 2, 3 over the rows actually created, so an
        // unsupported member does not use up a number.
        val useTags = item.numbered
        var tagCount = 1
        item.items.forEachIndexed { index, valid ->
            val itemSize = when {
                // the first item sometimes has a special display size
                feedConfig?.firstItemOfGroupLarge == true -> when (index) {
                    0 -> ValidItem.Size.Large
                    else -> ValidItem.Size.Small
                }
                else -> null
            } ?: valid.displaySize ?: item.displaySize ?: defaultSize
            // Size precedence: with firstItemOfGroupLarge the source index 0 is Large and all
            // others Small, overriding item sizes; otherwise the member's displaySize, then the
            // group's, then defaultSize. Because index counts source members, a skipped first
            // member means no Large row.
            val pkgItem = createViewItem(itemSize, valid, item, if (useTags) tagCount else null)
            if (pkgItem != null) {
                log.d { "[${section.displayTitle}] + ${itemList.size} (${pkgItem::class.java.simpleName})" }
                itemList += pkgItem
                offset++
                tagCount++
            }
        }

        item.sectionLink?.let {
            log.d { "[${section.displayTitle}] + ${itemList.size} (GroupActions)" }
            itemList += GroupActionsItem(sectionLink = it)
            offset++
        }

        // A standalone item that follows this group will get a divider before it.
        needsDivider = true
        offset
    } else {
        // Standalone branch: a divider first when needsDivider is set and the list already has
        // rows, then the item's own row.
        var offset = 0

        // Sponsor and cover rows count as existing rows, so the first standalone item after them
        // also gets a divider.
        if (needsDivider && itemList.isNotEmpty()) {
            log.d { "[${section.displayTitle}] + ${itemList.size} (Divider)" }
            itemList += DividerItem()
            offset++
        }

        val isNumberedFeed = feedConfig?.numberFirst10Items ?: false
        // With numberFirst10Items, tag and size come from the current row count, which includes
        // sponsor, cover, group and divider rows and any divider just added: a cover plus a new
        // divider is 2 rows, so the item gets tag 2 and Large; from 11 rows on it gets no tag and
        // Small.
        val tag = if (isNumberedFeed && itemList.size < 11) itemList.size else null
        val pkgItem: PackageItem? = createViewItem(
                size = if (isNumberedFeed) when {
                    itemList.size < 11 -> ValidItem.Size.Large
                    else -> ValidItem.Size.Small
                } else defaultSize,
                item = item,
                franchise = null,
                tag = tag
        )
        if (pkgItem != null) {
            log.d { "[${section.displayTitle}] + ${itemList.size} (${pkgItem::class.java.simpleName})" }
            itemList += pkgItem
            offset++
            needsDivider = false
        }

        offset
    }

    /**
     * @return appropriate PackageItem implementation for the item or null if unknown/unsupported
     */
    private fun createViewItem(
            size: ValidItem.Size,
            item: ValidItem<FeedItem>,
            franchise: FranchiseItem<FeedItem>?,
            tag: Int?
    ): PackageItem? = when (item) {
        is SectionCoverItem<FeedItem> -> CoverItem(item, section.isBundle, feedConfig?.hideHeaderBrackets ?: false)
        is SectionLinkItem<FeedItem> -> SectionLinkPackageItem(item, size)
        is StatusItem -> {
            // A status item uses its own style or else the enclosing group's; the intro style
            // yields an IntroItem, which takes no tag.
            val style = item.style ?: franchise?.style
            if (style == "intro") IntroItem(item)
            else StatusPackageItem(item, tag)
        }
        is AudioItem -> AudioPackageItem(item, size, tag)
        is VideoItem -> VideoPackageItem(item, size, tag)
        is PostItem -> PostPackageItem(item, size, tag)
        else -> {
            // Unsupported types are reported to CrashReporter and return null, so callers add no
            // row and count nothing for the item.
            CrashReporter.reportException(IllegalArgumentException(
                    "Couldn't create package item for item of type ${item.javaClass}"))
            null
        }
    }

    /**
     * Places the ad at the last ad slot availability.
     * Always places after the last content item that has already been shown (passed as the
     * parameter) if possible.
     */
    fun placeAd(adHolder: FLAdManager.PlacedAd, firstShownIndex: Int, lastShownIndex: Int) {
        // The search for a new slot starts at the index adManager reports for the previous ad, or
        // at 0 when that is negative.
        val lastPlaced = adManager.getLastPlacedAdIndex()
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown
        val size = items.size

        log.d { "[${section.displayTitle}] trying to place ad (lastPlacedAdIndex = $lastPlaced, " +
                "lastShownItemIndex = $lastShownIndex, minItemsBeforeShown = $minItemsBeforeShown, " +
                "size = $size)" }

        // Early exit when the rows from lastPlaced on cannot hold the minimum; lastPlaced 8,
        // minimum 5 and size 12 give 13 > 12.
        if (lastPlaced + minItemsBeforeShown > size) {
            log.d { "[${section.displayTitle}] not enough items in feed to place ad" }
            return
        }

        var adReady = false
        var contentItemCount = 0
        var adIndex = 0
        // Only ValidItemPackageItem rows count as content. Once the count reaches the minimum, the
        // slot right after that row is taken if it lies past lastShownIndex. With lastPlaced 4,
        // minimum 3, content rows 4 to 11 and lastShownIndex 7, row 6 gives slot 7, which is not
        // past 7, then row 7 gives slot 8, which is chosen. A minimum of 1 or less makes the first
        // content row eligible.
        for (index in lastPlaced.coerceAtLeast(0) until size) {
            if (items[index] is ValidItemPackageItem<*>) {
                contentItemCount++
                if (contentItemCount < minItemsBeforeShown) {
                    log.d { "[${section.displayTitle}] found content item at $index, current count: $contentItemCount" }
                } else {
                    val lastEligibleIndex = index + 1
                    if (lastEligibleIndex > lastShownIndex) {
                        adReady = true
                        adIndex = lastEligibleIndex
                        log.d { "[${section.displayTitle}] found content item at $index, current count: $contentItemCount (now eligible to place ad at $lastEligibleIndex)" }
                        break
                    } else {
                        log.d { "[${section.displayTitle}] cannot place ad at $lastEligibleIndex because user has seen up to $lastShownIndex" }
                    }
                }
            }
        }

        // If no content row qualified, nothing is placed and no ads are released.
        if (adReady) {
            val ad = adHolder.ad
            val item = ad.item
            val floaterView = adHolder.adContainer
            // The row type is tried in order: floating, when a container exists and persistent
            // video is enabled for a VAST or DFP video ad; then MRAID 300x250 with a view; then
            // native with a DFP unified ad; then non-magazine native; then VAST. Anything else is
            // marked no-ad and yields no row.
            val adItem: AdHolderItem<*>? = if (item != null && ad.isValid && !ad.isNoAd) {
                when {
                    floaterView != null && ((item.isVast && AdManager.isPersistentVideoEnabled()) || (ad.isDfpVideoAd && AdManager.isDfpPersistentVideoEnabled())) -> {
                        // The floating ad's content view is switched to inverted mode before it is
                        // wrapped.
                        when(val view: View = floaterView.contentView) {
                            is PersistentVideoAdView -> view.setInverted(true)
                            is ConstructedNativeAdView -> view.setInverted(true)
                        }
                        FloatingAdPackageItem(adHolder = adHolder, floatingView = floaterView.view)
                    }
                    ad.is300x250Mraid && adHolder.adView != null -> MraidAdItem(adHolder = adHolder)
                    item.isNativeAd && item.dfpUnifiedNativeAd != null -> AdItem(adHolder = adHolder)
                    item.isNativeAd && ad.sub_type != "magazine" -> InlineAdPackageItem(adHolder = adHolder)
                    item.isVast -> FeedAdPackageItem(adHolder = adHolder)
                    else -> {
                        log.d { "[${section.displayTitle}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | " +
                                "item type: ${item.type} | content item type: ${item.refersTo?.type})" }
                        ad.ad_type = "no-ad"
                        null
                    }
                }
            } else {
                log.d { "[${section.displayTitle}] ad is 'no-ad' or invalid" }
                null
            }

            // adManager.placeAd receives adIndex even when no row is inserted, so a no-ad is
            // handed over at that index as well.
            adManager.placeAd(adIndex, adHolder)

            if (adItem != null) {
                items.add(adIndex, adItem) // add to the adapter's list
                notifyItemInserted(adIndex)
                log.d { "[${section.displayTitle}] + $adIndex (${adItem::class.java.simpleName} - " +
                        "ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | " +
                        "content item type: ${item.refersTo?.type})" }
            } else {
                log.d { "[${section.displayTitle}] \"placing\" no-ad at $adIndex" }
            }

            // release the ads the ad manager drops before the first shown index and remove them from the list
            val set = adManager.removeWebViewAdsBefore(firstShownIndex)
            if (set.isNotEmpty()) {
                // Rows are looked up before any removal, so the indices still refer to the current
                // list; ad rows have their views released through AdViewCleaner before all listed
                // rows are removed.
                set.map { items[it] }.forEach {
                    if (it is AdHolderItem<*>) {
                        AdViewCleaner.releaseAdView(it.adHolder)
                    }
                }
                removeItems(set)
            }
        }
    }

    /**
     * Removes rows at the given indices, skipping any index at or past the current end, with a
     * notify call for each removal.
     */
    fun removeItems(indices: Set<Int>) {
        // remove from the back so the remaining indices stay valid
        indices.reversed().forEach { index ->
            if (index < items.size) {
                val removed = items.removeAt(index)
                log.d { "[${section.displayTitle}] - $index (removing ${removed::class.java.simpleName})" }
                notifyItemRemoved(index)
            }
        }
    }

    /**
     * Maps each PackageItem.viewType number to a holder; 6 to 8 and 9 to 11 pass the number on to
     * their factories, 15 and 16 differ only in the flag given to AdViewHolder.create, and an
     * unknown number throws.
     */
    fun createPackageViewHolder(parent: ViewGroup, viewType: Int): PackageViewHolder = when (viewType) {
        0 -> PackageHeaderViewHolder(parent, actionHandler)
        1 -> ActionsViewHolder(parent, actionHandler)
        2 -> GroupHeaderViewHolder(parent)
        3 -> GroupActionsViewHolder(parent, actionHandler)
        4 -> DividerViewHolder(parent)
        5 -> IntroViewHolder(parent, actionHandler)
        6, 7, 8 ->
            SectionViewHolder.FACTORY.create(viewType, parent, actionHandler)
        9, 10, 11 ->
            PostViewHolder.FACTORY.create(viewType, parent, actionHandler)
        12 ->
            StatusItemViewHolder.create(parent, actionHandler)
        13 -> MraidAdViewHolder.create(parent, adManager)
        14 ->
            PersistentVideoAdViewHolder.create(parent, adManager, section)
        15 -> AdViewHolder.create(parent, adEventHandler, false)
        16 -> AdViewHolder.create(parent, adEventHandler, true)
        17 -> FloatingAdViewHolder(parent)
        18 -> SponsorHeaderViewHolder(parent)
        else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
    }

    fun bindHolder(holder: PackageViewHolder, position: Int) {
        // Binding any of the last six positions also calls actionHandler.onFollowClick; with 20
        // rows that is positions 14 to 19, and it happens again on every such bind.
        holder.bind(items[position])
        if (position + 5 >= items.size - 1) {
            actionHandler.onFollowClick()
        }
    }

    /**
     * The returned number must match a case in createPackageViewHolder, since the holder built for
     * it is bound to the row at the same position.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType
    override fun getItemCount(): Int = items.size

}
