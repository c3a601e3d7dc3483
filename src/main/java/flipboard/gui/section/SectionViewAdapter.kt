/*
 * Turns each Group in `groups` into one page of a FlipView: the companion PageFactory builds a
 * SectionPage, picks a FeedItemView for every item and sets page-wide flags such as full bleed,
 * dark background or image/video page. instantiateItem builds the page, adds a first-page header
 * and a toolbar taken from a shared pool, binds the items and adds the page to the FlipView.
 * destroyItem removes the page, returns its detached toolbar to the pool and reports the destroyed
 * group after the current message loop. Ids of items the user hides arrive on the user event bus
 * and are shared with every page built afterwards. Assigning `groups` calls notifyDataSetChanged,
 * and getItemPosition then matches live pages to the new list by group equality.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.flip.PagerAdapter
import flipboard.gui.FLTextView2
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoItemView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.LayoutItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PackageLinkItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemCoverPhone
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PublisherAdCardView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ObjectPool
import flipboard.util.ActivityBinder
import flipboard.util.CrashReporter
import flipboard.util.Log
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper

/**
 * The listeners and flags are handed on unchanged to the pages and toolbars built here;
 * sectionPageDestroyed receives the group of every bare SectionPage that destroyItem removes.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val onClickListener: View.OnClickListener,
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val skipAdCheck: Boolean,
    private val showCloseButton: Boolean,
    private val showHeaderBackground: Boolean,
    private val sectionViewUsageTracker: SectionViewTracker?,
    private val firstPageCarousel: Boolean,
    private val sectionPageDestroyed: (Group) -> Unit)
    : PagerAdapter() {

    /**
     * Filled from ItemHiddenMessage events and passed by reference to createPage, so any page
     * built after the event shows that item with the hidden layout; pages already built are not
     * changed by the event.
     */
    private val hiddenItemSet = mutableSetOf<String>()
    /**
     * Toolbar pool shared by all pages, created with 6: setupToolbar is handed the pool, and
     * destroyItem releases only fully detached toolbars back into it.
     */
    private val viewPool = ObjectPool(6)

    var groups: List<Group> = listOf()
        set(value) {
            // The field is assigned before the notification so that getCount and getItemPosition,
            // which the notification leads to, already read the new list.
            field = value
            notifyDataSetChanged()
        }

    init {
        // The subscription is bound to `activity` through ActivityBinder. Only ItemHiddenMessage
        // events whose item has a non-null id are recorded, and a repeated id is absorbed by the
        // set.
        ActivityBinder.bindTo(FlipboardManager.instance.user.userBus.events(), activity)
                .subscribe {
                    if (it is User.ItemHiddenMessage) {
                        it.item.id?.let {
                            hiddenItemSet.add(it)
                        }
                    }
                }
    }

    /**
     * One page per group; an empty list gives an empty pager.
     */
    override fun getCount(): Int = groups.size

    /**
     * Accepts either a bare SectionPage or the FrameLayout that wraps the first carousel page,
     * whose child 0 is the page. Because indexOf compares groups by equality, a page whose group
     * moved keeps its view and gets the new index: a group moved from index 3 to index 1 returns
     * 1.
     */
    override fun getItemPosition(obj: Any): Int {
        val sectionPage = when (obj) {
            is SectionPage -> obj
            is ViewGroup -> obj.getChildAt(0) as? SectionPage
            else -> null
        }
        // -2: the page is no longer part of the adapter
        return when (sectionPage) {
            null -> -2
            else -> groups.indexOf(sectionPage.group).takeIf { it >= 0 } ?: -2
        }
    }

    /**
     * The container must be a FlipView, otherwise the cast throws; position must lie within
     * `groups`.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val flipView = container as FlipView
        val group = groups[position]
        // With skipAdCheck set, only pages made of mraid items or holding a full bleed mraid adx stay pinned
        group.pinned = (
                !skipAdCheck || (
                                group.items.all { it.type == "mraid" } ||
                                        group.items.any { it.isMraidAdxFullBleed }
                                )
                )
        // This comes after the pinning above because createPage reads group.pinned to decide
        // whether item headers are opaque. The favorite-cover check becomes useAvailableImage in
        // createItemView.
        val sectionPage = PageFactory.createPage(
            activity,
            section,
            group,
            group.type === Group.Type.FAVORITE_COVER,
            hiddenItemSet,
            onClickListener,
            onHorizontalPageChange,
            sectionViewUsageTracker,
            navFrom
        )

        // Only the first page gets a header variant, and the first matching case wins: a topic
        // section gets the loading header even if it is also a community or has a profile cover.
        if (position == 0) {
            when {
                section.isTopic -> sectionPage.showLoadingHeader()
                section.shouldShowProfileCover -> sectionPage.showMutedHeader()
                section.isCommunity -> sectionPage.showSearchHeader()
            }
        }
        // The wrapper, not the page, is what the FlipView receives and what getItemPosition and
        // destroyItem later get back, which is why both handle a FrameLayout.
        val viewToPopulate = if (firstPageCarousel && position == 0) {
            // Special case for carousel: leave room for the title bar
            FrameLayout(activity).apply {
                setPadding(0, resources.getDimensionPixelSize(Resources2.Dimen.home_carousel_title_bar_height), 0, 0)
                addView(sectionPage)
            }
        } else {
            // Don't bother with toolbar for loading page on magazine
            if (!(section.isMagazine && position == 0 && group.type === Group.Type.LOADING)) {
                // The toolbar comes from viewPool; destroyItem later returns it to the pool.
                sectionPage.setupToolbar(
                        mastheadClickListener,
                        onMenuItemClickListener,
                        showHeaderBackground,
                        showCloseButton,
                        viewPool)
            }
            sectionPage
        }
        // Items are bound only after the header and toolbar have been set up on the page.
        sectionPage.bindItems()
        // The second argument is false only for the wrapped carousel first page.
        flipView.addPage(viewToPopulate, !firstPageCarousel || position != 0)
        // The returned object is the view itself, which the identity check in isViewFromObject
        // relies on.
        return viewToPopulate
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Both returned kinds, bare page and FrameLayout wrapper, are ViewGroups, so this cast
        // holds for whatever instantiateItem produced.
        container.removeView(obj as ViewGroup)
        // The carousel wrapper, which never had setupToolbar called, does not pass this check and
        // skips the block.
        if (obj is SectionPage) {
            // Unhook the existing toolbar and reuse it.
            val headerView = obj.headerView
            val toolbar = headerView?.toolbar
            toolbar?.let {
                headerView?.removeView(toolbar)
                // A view that still has a parent cannot be added to another parent in Android, so
                // only a detached toolbar goes back to the pool; any other is reported and left
                // out of the pool.
                if (toolbar.parent == null) {
                    viewPool.release(toolbar)
                } else {
                    CrashReporter.reportException(IllegalStateException("Toolbar still had a parent"), "Parent was a ${toolbar.parent?.javaClass}")
                }
            }
            // Notify about the destroyed page at the end of the message loop.
            container.post { sectionPageDestroyed(obj.group) }
        }
    }

    /**
     * Pages serve as their own keys because instantiateItem returns the view it added.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    /**
     * Per-item layout data. positionInSection is group.position plus the item index, itemsOnPage
     * is the template's item count and positionInGroup is the index. inverted and hasOpaqueHeader
     * are mutable because createItemView sets hasOpaqueHeader on the same instance before
     * recursing, and the caller sees the change too.
     */
    data class ItemViewFlags(
            val area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            val positionInSection: Int,
            val itemsOnPage: Int,
            val positionInGroup: Int)

    /**
     * Named companion so pages and item views can be built without an adapter instance, as
     * instantiateItem does through PageFactory.createPage.
     */
    companion object PageFactory {

        /**
         * Tried in order: loading or no-content pages, then a group carrying an ad, which becomes
         * a single ad page, then a regular SectionPage with one view holder per item. Page-wide
         * flags are set while the items are walked, so a later item can override what an earlier
         * one set.
         */
        fun createPage(
                activity: FlipboardActivity,
                section: Section,
                group: Group,
                isFavoriteCover: Boolean,
                hiddenItemSet: Set<String>,
                onClickListener: View.OnClickListener,
                onHorizontalPageChange: () -> Unit,
                sectionViewUsageTracker: SectionViewTracker?,
                navFrom: String
        ): SectionPage {
            // Checked on entry because the method creates and inflates views.
            ShareHelper.assertUiThread("SectionViewAdapter.getPageForGroup")

            // NO_CONTENT and LOADING share LoadingNoContentView; only NO_CONTENT calls hideLoading
            // on it.
            if (group.type === Group.Type.NO_CONTENT) {
                val sectionPage = LoadingNoContentView(activity, section, navFrom)
                sectionPage.hideLoading()
                return sectionPage
            } else if (group.type === Group.Type.LOADING) {
                return LoadingNoContentView(activity, section, navFrom)
            }

            // An ad group ignores its items: the page holds a single full-bleed AdItemView bound
            // to the group's ad, and the method returns here.
            group.ad?.let {
                val currentAd = it.ad
                val sectionPage = AdSectionView(activity, group, section, navFrom, currentAd)
                val adItemView = View.inflate(activity, Resources2.Layout2.item_ad, null) as AdItemView
                adItemView.bindAd(section, it)
                adItemView.setVideoInfo(sectionPage.ad)
                sectionPage.addItemViewHolder(adItemView)
                sectionPage.setFullBleed(true)
                return sectionPage
            }

            val sectionPage = SectionPage(activity, group, section, sectionViewUsageTracker, navFrom)

            val items = group.items
            // The first kind that all items share wins and mixed groups set none. `all` is true on
            // an empty list, so an empty group counts as an image page.
            val isImagePage = items.all { it.type == "image" }
            // Only tablets with an all-image page pass true to setDarkBackground.
            val lightThemeStoryboard = FlipboardManager.instance.isTablet && isImagePage

            if (isImagePage) {
                sectionPage.setImagePage(true)
            } else if (items.all { it.type == "video" }) {
                sectionPage.setVideoPage(true)
            } else if (items.all { it.type == "section" }) {
                sectionPage.setSectionTilePage(true)
            } else if (items.all { it.type == "audio" }) {
                sectionPage.setAudioPage(true)
            }

            // The return value becomes `inverted` in every item's ItemViewFlags, which
            // createItemView uses to pick the white or grey background selector and to invert
            // phone image views.
            val includeBottomBorder = sectionPage.setDarkBackground(lightThemeStoryboard)

            // Read once per page; it chooses the portrait or landscape set of template areas for
            // every item.
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            // Only the first item in the page with a playable h264 URL may autoplay: for a post
            // with an inline video followed by a video item, the post gets true and the video gets
            // false.
            var firstAutoplayVideo = true
            // The item index also indexes the template areas, so the template must have at least
            // as many areas for this orientation as the group has items, or getAreas(...)[i]
            // throws.
            for (i in 0..group.items.size - 1) {
                var item: FeedItem = group.items[i]
                var type = item.type
                // Log unknown items
                if (type == null) {
                    CrashReporter.reportException(IllegalStateException("Unknown item in group"), Json.toJson(item))
                    Log.MAIN.warn("Not sure what kind of item %s is!", item)
                    type = "status"
                    item.referredByItems?.let {
                        it.firstOrNull()?.let {
                            item = it
                        }
                    }
                }

                var itemView: FeedItemView? = null

                // The template slot for this item in the current orientation.
                val layoutArea = group.template.getAreas(isPortrait)[i]
                // For example, a portrait page whose area is full bleed in portrait only gives
                // true, unless the group has a franchise.
                val isFullBleed = (isPortrait && layoutArea.fullBleedPortrait || !isPortrait && layoutArea.fullBleedLandscape) &&
                        // Pages with franchise items are never full bleed
                        group.franchise == null

                val hasCaption = !item.strippedExcerptText.isNullOrEmpty()
                val hasTitle = !item.title.isNullOrEmpty()

                val layoutInflater = LayoutInflater.from(activity)

                // A missing pagebox on the group throws. The view comes from hints.type; a type
                // matching no case leaves itemView null, so nothing is added for this item.
                if (type == "pagebox") {
                    val list = group.pagebox
                            ?: throw IllegalStateException("Missing pagebox in pagebox group")
                    val hints = list.pageboxHints
                    val withLife = FlipboardManager.instance.reportBugEnabled
                    val pageBoxItem = listOf(
                        "pageboxCreateAccount",
                        "pageboxAddService",
                        "pageboxFindFriends",
                        "pageboxCompleteProfile"
                    )
                    when (hints.type) {
                        "pageboxList" -> {
                            itemView = View.inflate(activity, Resources2.Layout2.item_pagebox_list, null) as PageboxList
                            // Full bleed for a pagebox list follows reportBugEnabled.
                            sectionPage.setFullBleed(withLife)
                        }
                        "pageboxGrid" -> itemView = View.inflate(activity, Resources2.Layout2.item_pagebox_grid, null) as PageboxGrid
                        in pageBoxItem -> itemView = PageboxItemView(activity)
                        "pageboxCarousel" -> itemView = (View.inflate(activity, Resources2.Layout2.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel).apply {
                            sectionPage.setFullBleed(true)
                            // The carousel is bound here with a null item, unlike the other
                            // pagebox views.
                            bindItem(section, null)
                        }
                    }

                } else {
                    // For example, group.position 10 and index 2 give 12; createItemView uses it
                    // for enumerated numbers and for the community parallax header at position 1.
                    val positionInSection = group.position + i
                    // Unless skipAdCheck is set, instantiateItem pins every page, so headers are
                    // opaque and createItemView then refuses canBeFullBleed for these items.
                    var hasOpaqueHeader = group.franchise != null || group.pinned
                    val numberOfItems = group.template.numberOfItems

                    val itemViewFlags = ItemViewFlags(layoutArea, includeBottomBorder, hasOpaqueHeader, positionInSection, numberOfItems, i)
                    // The video that would play: the item itself for a video, a post's inline h264
                    // item, or the inline h264 item of the item a native ad refers to.
                    var itemToMakeVideoPlayerOn: FeedItem? = null
                    if (item.isVideo) {
                        itemToMakeVideoPlayerOn = item
                    } else if (item.isPost) {
                        itemToMakeVideoPlayerOn = item.inlineH264VideoItem
                    } else if (item.isNativeAd) {
                        itemToMakeVideoPlayerOn = item.refersTo?.inlineH264VideoItem
                    }
                    val autoplayVideoItem = itemToMakeVideoPlayerOn?.h264URL != null && firstAutoplayVideo
                    if (autoplayVideoItem) firstAutoplayVideo = false

                    // Regular items pass useInlinedAd false and take the hidden flag from the
                    // shared set; flagged layouts come back for hidden items.
                    itemView = createItemView(
                            layoutInflater,
                            sectionPage,
                            section,
                            group,
                            item,
                            isFavoriteCover,
                            itemViewFlags,
                            autoplayVideoItem,
                            hiddenItemSet.contains(item.id),
                            onClickListener,
                            onHorizontalPageChange,
                            false,
                            sectionViewUsageTracker)

                    val withLife = FlipboardManager.instance.reportBugEnabled

                    // Page flags are decided by the first matching case; an item with a caption
                    // item always switches full bleed off.
                    if (item.captionItem != null) {
                        sectionPage.setFullBleed(false)
                    } else if (type == "image" || type == "post" && !hasCaption && !hasTitle && item.availableImage != null || type == "video") {
                        if (!FlipboardManager.instance.isTablet && ImageItemViewPhone.fitsScreenAspect(item, layoutArea.getWidth(isPortrait), layoutArea.getHeight(isPortrait))) {
                            if (isFullBleed) {
                                sectionPage.setFullBleed(true)
                            }
                        }
                    } else if (type == "post" || type == "promotedAction") {
                        // Numbered sections never make post pages full bleed. A gallery is a post
                        // with 12 or more images on a one-area template; galleries and posts with
                        // a caption item stay framed.
                        if (!section.meta2.numbered) {
                            val isGallery = item.imageCount >= 12 && group.template.areas.size == 1
                            val hasCaption = item.captionItem != null
                            if (!isGallery && isFullBleed && item.canShowFullBleedImage(layoutArea.getWidth(isPortrait), layoutArea.getHeight(isPortrait)) && !hasCaption) {
                                sectionPage.setFullBleed(true)
                            }
                        }
                    } else if (item.isAlbum) {
                        val items = item.items
                        // Only a single non-empty album filling the whole page gets full margins.
                        if (items != null && items.isNotEmpty() && i == 0 && group.items.size == 1) {
                            sectionPage.setFullMargin(true)
                        }
                    } else if (type == "audio") {
                        if (!FlipboardManager.instance.isTablet) {
                            if (isFullBleed) {
                                sectionPage.setFullBleed(true)
                            }
                        }
                    } else if (type == "section") {
                        // Section tiles go full bleed only when reportBugEnabled is also set.
                        sectionPage.setFullBleed(isFullBleed && withLife)
                    } else if (type == "sectionCover" || item.isMraidAdxFullBleed) {
                        // Section covers and full-bleed mraid adx pages are dark, follow the
                        // area's full-bleed flag and hide the title view.
                        sectionPage.setDarkBackground(true)
                        sectionPage.setFullBleed(isFullBleed)
                        sectionPage.hideTitleView()
                    } else if (item.isVideoAd) {
                        if (group.template.numberOfItems == 1) {
                            // A video ad alone on the page tints the header with its parsed hex
                            // color; with no color, null is passed.
                            sectionPage.setHeaderBackground(item.backgroundColor?.let { ColorUtils.colorFilter(ColorUtils.parseHexColor(it)) })
                        }
                    } else if (item.isStoryBoard) {
                        sectionPage.setAlwaysHideSeperator(true)
                    } else if (item.isMraidAd) {
                        // an mraid ad alone on the page is full bleed
                        if (itemViewFlags.itemsOnPage == 1) {
                            sectionPage.setFullBleed(true)
                            sectionPage.setDarkBackground(true)
                        } else {
                            (itemView as? MraidAdView)?.lightBackground = true
                        }
                    }
                }
                itemView?.apply {
                    val currentItem = item
                    // A muted item's view is swapped for the flagged layout; the view built above
                    // is then not added to the page.
                    val viewHolder = if (section.isMutedItem(currentItem)) {
                        LayoutItemView(activity, sectionPage as ViewGroup, Resources2.Layout2.flagged_item)
                    } else {
                        this
                    }
                    viewHolder.view.setOnClickListener(onClickListener)
                    val holderView = viewHolder.view
                    // The handler reads the item from the holder view's tag at click time, so that
                    // tag must be a FeedItem, as many branches of createItemView set it, or the
                    // cast throws.
                    viewHolder.setActionClickListener(0, View.OnClickListener {
                        val clickedItem = holderView.tag as FeedItem
                        // The author link wins over the topic link; with neither, a null title is
                        // passed.
                        val feedSectionLink = clickedItem.authorSectionLink ?: clickedItem.topicSectionLink
                        SocialHelper.showFlipUi(activity, holderView, section, clickedItem, "layout", feedSectionLink?.title)
                    })
                    sectionPage.addItemViewHolder(viewHolder)
                }
            }
            return sectionPage
        }

        /**
         * Returns the first match of the when below, so order matters: hidden items beat every
         * type, storyboards beat round-ups, customizer videos beat h264 videos, bundles beat other
         * sections. Round-up, activity and magazine native-ad items recurse with useInlinedAd true
         * for the item they wrap. The result is never null: with no match, the flagged layout is
         * returned.
         */
        fun createItemView(inflater: LayoutInflater,
                           parent: ViewGroup?,
                           section: Section,
                           group: Group?,
                           item: FeedItem,
                           useAvailableImage: Boolean,
                           itemViewFlags: ItemViewFlags,
                           allowAutoPlay: Boolean,
                           isHidden: Boolean,
                           onClickListener: View.OnClickListener,
                           onHorizontalPageChange: () -> Unit = {},
                           useInlinedAd: Boolean,
                           sectionViewUsageTracker: SectionViewTracker?): FeedItemView {
            // Holds whether the orientation is portrait, so every area getter below reads the
            // portrait values in portrait.
            val tablet = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // Any opaque header rules out full bleed, whatever the area says.
            val canBeFullBleed = (tablet && itemViewFlags.area.fullBleedPortrait || !tablet && itemViewFlags.area.fullBleedLandscape) && !itemViewFlags.hasOpaqueHeader
            // Compares the area's on-screen aspect with 1.25: a 1080 by 1920 screen and an area of
            // width 1 and height 0.5 give 1080 / 960 = 1.125, so not wide.
            val wideFactor = DisplayUtil.getScreenWidth() * itemViewFlags.area.getWidth(tablet) / (DisplayUtil.getScreenHeight() * itemViewFlags.area.getHeight(tablet)) > 1.25
            val itemView: FeedItemView? = when {
                isHidden -> {
                    // Hidden items reuse the flagged layout with its text set to the hidden-item
                    // string.
                    LayoutItemView(inflater.context, parent, Resources2.Layout2.flagged_item).apply {
                        val textView = view.findViewById<View>(Resources2.Id.removed_text) as FLTextView2
                        textView.setText(inflater.context.resources.getString(Resources2.StringRes.hidden_item_text_hidden))
                    }
                }
                item.isStoryBoard -> {
                    StoryboardItemView(inflater.context).apply {
                        this.sectionViewUsageTracker = (sectionViewUsageTracker)
                        setViewFlags(itemViewFlags)
                        setStoryboardListeners(onClickListener, onHorizontalPageChange)
                    }
                }
                // A round-up is used only with reportBugEnabled, a one-item group, no favorite
                // cover and no inlining. The child is built with useInlinedAd true, so this branch
                // cannot repeat, and with autoplay and hidden both off.
                FlipboardManager.instance.reportBugEnabled && group != null && group.items != null && group.items.size == 1 && !useInlinedAd && item.isRoundUp && !useAvailableImage -> {
                    RoundUpItemView(inflater.context).apply {
                        this.sectionViewUsageTracker = (sectionViewUsageTracker)
                        tag = item
                        val roundUpChild = createItemView(
                                inflater,
                                this,
                                section,
                                group,
                                item,
                                useAvailableImage,
                                itemViewFlags,
                                false,
                                false,
                                onClickListener,
                                onHorizontalPageChange,
                                true,
                                sectionViewUsageTracker)
                        roundUpChild?.let { setChildView(it) }
                        roundUpChild?.apply {
                            val childItem = view
                            bindItem(section, item)
                            childItem.setOnClickListener(onClickListener)
                            childItem.tag = item
                        }
                    }
                }
                item.isStatus -> {
                    inflater.inflate(Resources2.Layout2.item_status, parent, false) as StatusItemView
                }
                // Non-YouTube videos with a customizer URL take this branch before the h264 check;
                // other videos with an h264 URL autoplay, and any remaining video falls through to
                // the image views.
                item.isVideo && "youtube" != item.videoService && item.customizerVideoUrl != null -> {
                    StoryboardVideoView(inflater.context)
                }
                item.isVideo && item.h264URL != null -> {
                    AutoplayVideoItemView(inflater.context).apply {
                        this.sectionViewUsageTracker = (sectionViewUsageTracker)
                        this.allowAutoPlay = (allowAutoPlay)
                        tag = item
                    }
                }
                item.isImage || item.isVideo -> {
                    when {
                        FlipboardManager.instance.isTablet -> {
                            val view = inflater.inflate(Resources2.Layout2.item_image_tablet, parent, false) as ImageItemViewTablet
                            // The tablet attribution label carries the item as its tag for taps.
                            view.findViewById<View>(Resources2.Id.attribution).tag = item
                            view
                        }
                        else -> (inflater.inflate(Resources2.Layout2.item_image_phone, parent, false) as ImageItemViewPhone).apply {
                            setInverted(itemViewFlags.inverted)
                            // A phone image goes full bleed only when it fits the area's screen
                            // aspect and the area allows it.
                            setIsFullBleed(ImageItemViewPhone.fitsScreenAspect(item, itemViewFlags.area.getWidth(tablet), itemViewFlags.area.getHeight(tablet)) && canBeFullBleed)
                        }
                    }
                }
                item.isPost || item.isPromotedAction -> {
                    when {
                        // Favorite covers get the cover view only when reportBugEnabled is set.
                        FlipboardManager.instance.reportBugEnabled && useAvailableImage -> {
                            PostItemCoverPhone(inflater.context).apply {
                                this.allowAutoPlay = (allowAutoPlay)
                                view.tag = item
                            }
                        }
                        section.meta2.numbered -> {
                            (inflater.inflate(Resources2.Layout2.item_post_enumerated, parent, false) as PostItemEnumeratedView).apply {
                                // Enumerated posts show positionInSection as their number.
                                setNumber(itemViewFlags.positionInSection)
                                view.tag = item
                            }
                        }
                        else -> {
                            // The second post of a community section sits under the parallax
                            // header and is never full bleed.
                            val hasParallaxHeader = section.isCommunity && itemViewFlags.positionInSection == 1
                            val mustFullBleed = canBeFullBleed &&
                                    item.canShowFullBleedImage(itemViewFlags.area.getWidth(tablet), itemViewFlags.area.getHeight(tablet)) &&
                                    !hasParallaxHeader
                            when {
                                FlipboardManager.instance.reportBugEnabled -> {
                                    PostItemPhone(inflater.context).apply {
                                        this.allowAutoPlay = (allowAutoPlay)

                                        // a gallery cover post only on a one-up page
                                        val isCover = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1

                                        // Only a full-width area at the top of a page with one
                                        // item, or three or more, allows it: a two-up page never
                                        // does.
                                        this.canFullBleed = (itemViewFlags.area.getY(tablet) == 0f && itemViewFlags.area.getWidth(tablet) == 1f
                                                && !hasParallaxHeader
                                                && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))

                                        // Gallery covers never get forced full bleed.
                                        if (!isCover && mustFullBleed) {
                                            this.mustFullBleed = (true)
                                        }
                                        setIsGalleryPost(isCover)

                                        view.tag = item
                                    }
                                }
                                else -> {
                                    // Chosen whenever reportBugEnabled is off, whatever the
                                    // device.
                                    PostItemTablet(inflater.context).apply {
                                        this.mustFullBleed = (mustFullBleed)
                                        this.oneUp = (itemViewFlags.itemsOnPage == 1)
                                        view.tag = item
                                    }
                                }
                            }
                        }
                    }
                }
                item.isAlbum -> {
                    val items = item.items
                    // An album without items yields null here, and the flagged layout is returned
                    // at the end.
                    if (items == null || items.isEmpty()) {
                        null
                    } else {
                        (inflater.inflate(Resources2.Layout2.item_album, parent, false) as AlbumItemView).apply {
                            // Handle the tag for taps on the attribution labels inside the album item view.
                            findViewById<View>(Resources2.Id.attribution).tag = item
                        }
                    }
                }
                item.isAudio -> {
                    // Wide areas get the landscape layout; audio views are always inverted.
                    val layout = if (wideFactor) {
                        Resources2.Layout2.audio_item_land
                    } else {
                        Resources2.Layout2.audio_item_core
                    }
                    (inflater.inflate(layout, parent, false) as AudioView).apply {
                        setInverted(true, canBeFullBleed)
                        tag = item
                    }
                }
                item.isType("list") -> {
                    (inflater.inflate(Resources2.Layout2.item_list_tablet, parent, false) as ListItemView)
                }
                // Bundle sections are caught before the general section case below.
                item.isSection && item.section?.feedType == "bundle" -> {
                    PackageLinkItemView(inflater.context).apply {
                        setIsFullBleed(canBeFullBleed)
                        view.tag = item
                    }
                }
                item.isSection -> {
                    val layout = if (wideFactor) {
                        Resources2.Layout2.section_link_item_land
                    } else {
                        Resources2.Layout2.section_link_item_core
                    }
                    (inflater.inflate(layout, parent, false) as SectionLinkItemView).apply {
                        setIsFullBleed(canBeFullBleed)
                        view.tag = item
                    }
                }
                item.isSectionCover -> {
                    (inflater.inflate(Resources2.Layout2.section_cover, parent, false) as SectionCover).apply {
                        view.tag = item
                    }
                }
                item.isActivityItem -> {
                    val itemView = inflater.inflate(Resources2.Layout2.item_activity, parent, false) as ActivityItemView
                    // Set on the shared flags before the recursion, so the wrapped child cannot be
                    // full bleed and the caller's flags keep the change. refersTo must be present
                    // or the !! throws.
                    itemViewFlags.hasOpaqueHeader = true
                    val childViewHolder = createItemView(inflater,
                            itemView,
                            section,
                            group,
                            item.refersTo!!,
                            useAvailableImage,
                            itemViewFlags,
                            false,
                            false,
                            onClickListener,
                            onHorizontalPageChange,
                            true,
                            sectionViewUsageTracker)
                    itemView.setChildView(childViewHolder)
                    itemView.apply {
                        view.tag = item.refersTo
                        childViewHolder.view.tag = item.refersTo
                    }
                }
                item.isNativeAd -> {
                    // Any subtype other than "magazine", null included, gets AdItemView2; a
                    // magazine ad wraps its referred item like an activity item but keeps the
                    // caller's allowAutoPlay.
                    var subType: String? = item.flintAd?.sub_type
                    if (subType != "magazine") {
                        val hasMedia = item.dfpUnifiedNativeAd != null
                        AdItemView2(inflater.context, hasMedia)
                    } else {
                        val view = inflater.inflate(Resources2.Layout2.item_native_ad, parent, false) as NativeAdItemView
                        itemViewFlags.hasOpaqueHeader = true
                        val childViewHolder = createItemView(inflater,
                                view,
                                section,
                                group,
                                item.refersTo!!,
                                useAvailableImage,
                                itemViewFlags,
                                allowAutoPlay,
                                false,
                                onClickListener,
                                onHorizontalPageChange,
                                true,
                                sectionViewUsageTracker)
                        val childItemView = childViewHolder.view
                        // Click handling and tags on the child are set only when there is no
                        // Facebook native ad.
                        if (item.facebookNativeAd == null) {
                            childItemView.setOnClickListener(onClickListener)
                            childItemView.tag = item.refersTo
                            view.tag = item.refersTo
                        }
                        view.setChildView(childViewHolder)
                        view
                    }
                }
                item.isMraidAd -> {
                    (item.adHolder?.adView!! as MraidAdView).apply {
                        (view.parent as? ViewGroup)?.apply {
                            removeView(view)
                        }
                    }
                }
                item.isMraidAdx -> {
                    (item.adHolder?.adView!! as PublisherAdCardView).apply {
                        (view.parent as? ViewGroup)?.apply {
                            removeView(view)
                        }
                    }
                }
                item.isRateMe -> {
                    inflater.inflate(Resources2.Layout2.item_rate_me, parent, false) as RateMeItemView
                }
                item.isVideoAd -> {
                    (inflater.inflate(Resources2.Layout2.item_video_ad, parent, false) as VideoAdItemView).apply {
                        // A video ad sharing its page with other items is blended.
                        if (itemViewFlags.itemsOnPage > 1) setBlend(true)
                    }
                }
                item.type == "follow_discovery" -> {
                    (inflater.inflate(Resources2.Layout2.item_follow_discovery_list, parent, false) as FollowDiscoveryListView).apply {
                        this.sectionViewUsageTracker = (sectionViewUsageTracker)
                    }
                }
                else -> null
            }
            if (itemView != null) {
                // The background follows the page's inverted flag: white selector when inverted,
                // grey otherwise.
                if (itemViewFlags.inverted)
                    itemView.view.setBackgroundResource(Resources2.Drawable.rich_item_white_selector)
                else
                    itemView.view.setBackgroundResource(Resources2.Drawable.rich_item_grey_selector)
            }
            // Gives the no-match and empty-album cases a flagged layout, which gets no background
            // selector.
            return itemView ?: LayoutItemView(inflater.context, parent, Resources2.Layout2.flagged_item)
        }
    }
}
