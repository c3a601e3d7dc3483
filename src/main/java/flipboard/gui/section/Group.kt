/*
 * Builds one page's worth of feed items by fitting them into the areas of a SectionPageTemplate
 * and giving the result a numeric score, where higher is better. The main constructor walks the
 * template's areas in order and scores every unused candidate for each area with scoreItem, which
 * uses scoreImage, scoreBox and measureText. It greedily keeps the best candidate, and an optional
 * pagebox or a block of status items can also claim areas; the summed score lets callers compare
 * alternative groups. The other constructors wrap a single pagebox, an ad, a placeholder type or a
 * ready-made item list without area scoring. Groups are Parcelable: writeToParcel stores only
 * names, ids, score and JSON strings in a Bundle, and the Parcel constructor rebuilds the items by
 * looking them up in the section again.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import flipboard.ads.VastParser
import flipboard.core.R
import flipboard.gui.section.item.PostItemPhone
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.FLAdManager
import flipboard.service.FeedItemPreloader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Util
import flipboard.util.CrashReporter
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * A group of [FeedItem]s that are laid out together on one page.
 */
class Group : Parcelable {
    /**
     * The page template that lays out this group's items.
     */
    val template: SectionPageTemplate

    /**
     * Null for groups built from a Type alone, or when the single-item constructor is given null;
     * writeToParcel then writes no section id.
     */
    private val section: Section?

    val items: List<FeedItem>

    /**
     * Parcelled by name and restored with Type.valueOf, so the enum constant names must match
     * between writing and reading.
     */
    val type: Type

    /**
     * Summed per area by the greedy constructor, raised by 10 per item in the list constructors,
     * and forced to -100000 when an area can't be filled; it is parcelled as is.
     */
    var score: Int = 0
    /**
     * The sidebar group that may take one area; the greedy constructor drops it when its hint type
     * is not among FeedItemPreloader.pageboxTypes.
     */
    val pagebox: SidebarGroup?

    val ad: FLAdManager.PlacedAd?

    var usesPagebox: Boolean = false
        /**
         * Set only by the pagebox constructor, or by the greedy constructor when the pagebox wins
         * an area; the greedy loop checks it so the pagebox is placed at most once.
         */
        private set
    /**
     * Neither position nor pinned is written to the parcel, so a restored group starts with 0 and
     * false.
     */
    var position: Int = 0
    var pinned: Boolean = false

    /**
     * Parcelled through toBundle/fromBundle under "franchiseMeta"; toString prints its item id, or
     * "none".
     */
    var franchise: FranchisePageInfo? = null

    /**
     * Not written to the parcel, so a restored group has null here.
     */
    var verifications: List<VendorVerification>? = null

    /**
     * REGULAR is what the pagebox and greedy constructors produce and AD is what the ad
     * constructor produces; the other types come from the callers of the type-only and item
     * constructors.
     */
    enum class Type {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }

    /**
     * Wraps a pagebox alone: the single synthetic item of type "pagebox" carries the sidebar
     * group's id as both id and groupId, so writeToParcel can record it and the Parcel constructor
     * can restore it. The score stays 0 and the default template is used.
     */
    constructor(section: Section, pagebox: SidebarGroup) {
        this.template = SectionPageBuilder.defaultTemplate
        this.section = section
        this.pagebox = pagebox
        this.usesPagebox = true

        this.type = Type.REGULAR

        val pageboxItem = FeedItem()
        pageboxItem.type = "pagebox"
        pageboxItem.id = pagebox.groupId
        pageboxItem.groupId = pagebox.groupId
        pageboxItem.sidebarType = pagebox.pageboxHints.type
        this.items = ArrayList(Util.listOf(pageboxItem))
        this.ad = null
    }

    /**
     * Create a group that fills in a provided template with an ad.
     *
     * @param template template to fill out
     * @param item the ad item
     * @param ad [FLAdManager.PlacedAd] the ad to display
     */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: FLAdManager.PlacedAd) {
        this.section = section
        this.template = template

        this.ad = ad
        items = listOf(item)
        pagebox = null
        // No area scoring is done, so score stays 0 and usesPagebox stays false; this is the only
        // constructor that sets ad.
        this.type = Type.AD
    }

    /**
     * Create an initially empty group of the given type.
     * @param type the type of the group.
     */
    constructor(type: Type) {
        // Placeholder group with no items, no section and the default template; writeToParcel
        // writes an empty id array and no section id for it.
        this.type = type

        template = SectionPageBuilder.defaultTemplate
        section = null
        pagebox = null
        items = emptyList()
        ad = null
    }

    /**
     * Holds one item and starts the score at 10 per sub-item of that item, so an item with 3
     * sub-items scores 30, and one with null sub-items scores 0.
     */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: Type) {
        this.template = template
        this.items = listOf(item)
        val pageboxSubItems = item.items
        pageboxSubItems?.let { score += pageboxSubItems.size * 10 }
        this.section = section
        pagebox = null
        this.type = pageType
        franchise = null
        ad = null
    }

    /**
     * Takes the list as given, without copying, and scores 10 per item, so 4 items give 40.
     */
    constructor(section: Section, template: SectionPageTemplate, item: List<FeedItem>, pageType: Type) {
        this.template = template
        this.items = item
        score += items.size * 10
        this.section = section
        pagebox = null
        this.type = pageType
        franchise = null
        ad = null
    }

    /**
     * True when either the area asks for full bleed in portrait or the item wants a full page, and
     * the item can show a full-bleed image at the area's width and height factors; it feeds
     * PostItemPhone.chooseLayout in the tablet post check below.
     */
    private fun fitsFullBleed(item: FeedItem, area: SectionPageTemplate.Area): Boolean {
        return (area.fullBleedPortrait || item.wantsFullPage) && item.canShowFullBleedImage(area.width, area.height)
    }

    /**
     * Create a group optimally filling in a provided template.
     *
     * @param section [Section] from which this group will come from
     * @param template template to fill out
     * @param availableItems list of items to choose from
     * @param group optional pagebox that may take one of the areas
     */
    constructor(section: Section,
                template: SectionPageTemplate,
                availableItems: List<FeedItem>,
                group: SidebarGroup?,
                usesHiDensityTypes: Boolean,
                wStandard: Int,
                hStandard: Int,
                sequentialLayout: Boolean) {
        // wStandard and hStandard are the page size in pixels; every area's fractional width and
        // height is multiplied by them before scoring.
        this.template = template
        this.section = section
        ad = null
        // The pagebox is dropped only when hints are present and their type is not a preloadable
        // pagebox type; a null group or null hints pass straight through.
        this.pagebox = if (group != null && group.pageboxHints != null &&
                        !FeedItemPreloader.pageboxTypes.contains(
                                group.pageboxHints.type)) {
            null
        } else {
            group
        }

        type = Type.REGULAR
        franchise = null
        // Starts as a mutable ArrayList because the tweet list and the greedy loop add to it
        // through casts.
        this.items = ArrayList(20)
        // Holds the ids of items already placed, whether as tweets in the list or as the winner of
        // an area; candidates whose id is in it are skipped.
        val unusedIds: MutableSet<String> = HashSet(items.size)

        // A copy of the template's areas for this density mode; length starts at the area count
        // and caps how many available items are considered.
        val areas: MutableList<SectionPageTemplate.Area> = ArrayList(template.getAreas(usesHiDensityTypes))
        var length = areas.size

        // Include tweet list if necessary
        var listIndex = 0
        if (template.tweetList) {
            val dm = FlipboardManager.instance.resources.displayMetrics
            // Equals 6 divided by the user's font scale, since scaledDensity is density times font
            // scale: font scale 1.0 gives 6 and 1.5 gives 4. toInt truncates, so 1.3 gives 4.61
            // and then 4 tweets.
            val fontSizeScaling = dm.density * 6.0f / dm.scaledDensity
            val idealTweetCount = fontSizeScaling.toInt()
            val tweetList: MutableList<FeedItem> = ArrayList(idealTweetCount)

            // Look at no more than three times the ideal number of items
            for (i in availableItems.indices) {
                // Stops once enough status items are found, or after scanning three times the
                // ideal count: with an ideal of 6, only indices 0 to 17 are checked.
                if (tweetList.size >= idealTweetCount || i >= idealTweetCount * 3) {
                    break
                }
                val item = availableItems[i]
                if (item.isStatus) {
                    tweetList.add(item)
                }
            }

            // Only include the list when enough tweets were found
            if (tweetList.size >= idealTweetCount) {
                for (tweet in tweetList) {
                    val id = tweet.id
                    id?.let { unusedIds.add(id) }
                }

                // Adds 1000 per tweet, so 6 tweets add 6000, far above a typical per-area score
                // and strongly favouring templates with a list.
                score += 1000 * tweetList.size

                // The list takes one area but uses up all of its tweets.
                length--
                length += tweetList.size

                // A synthetic item of type "list" that refers to the tweets; it becomes the first
                // entry of items and takes area 0.
                val tweetListItem = FeedItem()
                tweetListItem.type = "list"
                tweetListItem.referredByItems = tweetList
                (this.items as ArrayList<FeedItem>).add(tweetListItem)

                // The greedy loop then starts at area 1, because area 0 already holds the list.
                listIndex = 1
            }
        }

        // A view of the first length items. Example: 4 areas with a 6-tweet list gives length 4 -
        // 1 + 6 = 9, so 9 items are considered, and the tweets among them are skipped through
        // unusedIds.
        val usableItems = availableItems.subList(0, min(length, availableItems.size))

        // The greedy algorithm
        for (i in listIndex until areas.size) {
            val area = areas[i]

            var bestItem: FeedItem? = null
            var bestScore = Int.MIN_VALUE
            // In sequential layout area i may only take item i (range i until i + 1). When i is
            // past the end, the range is empty and only the pagebox can fill the area.
            val possibleItems = if (sequentialLayout) {
                val maxIndex = min(i + 1, usableItems.size)
                i until maxIndex
            } else {
                0 until usableItems.size
            }
            for (j in possibleItems) {
                val item = usableItems[j]

                // Albums, groups and ids already placed never take an area.
                if (item.isAlbum || item.isGroup || unusedIds.contains(item.id)) {
                    continue
                }

                var curScore = 0

                // A single-area template pushes pinned notification items far down with -50000.
                if (areas.size == 1 && item.pinnedNotification) {
                    curScore -= 50000
                }

                // Numbered sections prefer items in their original order
                if (section.meta2.numbered || section.contentService2 == "nytimes") {
                    // An item taken out of order costs 10000, for example item 5 in area 2; with a
                    // tweet list, i is still the area index while j indexes usableItems.
                    if (i != j) {
                        curScore -= 10000
                    }
                }

                // Numbered sections skip content scoring entirely, so only the order penalty and
                // the tablet adjustments decide.
                if (!section.meta2.numbered) {
                    curScore += scoreItem(
                            wStandard, hStandard, area, section, item, usesHiDensityTypes, null)
                }

                // On tablets with several areas, large media counts as full bleed: images, videos,
                // audio, and posts whose chosen layout is FULL_BLEED or IMAGE_TOP.
                if (areas.size > 1 && FlipboardManager.instance.isTablet) {
                    var isFullBleed = false
                    if (item.isImage || item.isVideo || item.isAudio) {
                        isFullBleed = true
                    } else if (item.isPost) {
                        // The area's pixel size uses the raw width and height; full_page means the
                        // area is at the top, spans the full width, and the template has at least
                        // 3 areas.
                        val area_w = (wStandard * area.width).toInt()
                        val area_h = (hStandard * area.height).toInt()
                        val full_page = area.getY(usesHiDensityTypes) == 0.0f &&
                                area.getWidth(usesHiDensityTypes) == 1.0f && areas.size >= 3
                        val designID = PostItemPhone.chooseLayout(
                                area_w, area_h, area_h, item, fitsFullBleed(item, area),
                                full_page, false)
                        isFullBleed = (designID == PostItemPhone.Layout.FULL_BLEED ||
                                designID == PostItemPhone.Layout.IMAGE_TOP)
                    }
                    if (isFullBleed) {
                        // With 4 or more areas, a full-bleed item costs 500 in any area. Otherwise
                        // it costs 10000 in a second area under a third of the page height, or in
                        // any later area, and earns 100 in the first area: in a 3-area template an
                        // image gets +100 in area 0 and -10000 in area 2.
                        if (areas.size >= 4) {
                            curScore -= 500
                        } else if (i == 1 && area.height < 0.33f) {
                            curScore -= 10000
                        } else if (i > 1) {
                            curScore -= 10000
                        }
                        if (areas.size < 4 && i == 0) {
                            curScore += 100
                        }
                    }
                }

                // Only a strictly higher score replaces the current best, so ties keep the earlier
                // candidate.
                if (bestItem == null || bestScore < curScore) {
                    bestItem = item
                    bestScore = curScore
                }
            }

            // Let the pagebox compete for this area
            if (pagebox != null && !usesPagebox) {
                // Areas that start at the left edge score -10000 and others +20000, and areas
                // reaching past 95% of the width get another +20000. A right column at x 0.5 with
                // width 0.5 starts at 40000.
                var pageboxScore = if (area.x == 0.0f) -10000 else 20000
                if (area.x + area.width > 0.95) {
                    pageboxScore += 20000
                }
                val resources = FlipboardManager.instance.resources
                // Divides by density to get dp, so the limits below don't depend on the screen's
                // pixel density.
                val accessibilityArea_w = (area.width * wStandard / resources.displayMetrics.density).toInt()
                val accessibilityArea_h = (area.height * hStandard / resources.displayMetrics.density).toInt()
                // A list pagebox wants 300 to 500 dp of width and 500 to 900 dp of height; other
                // pageboxes want a dp area between 150000 and 450000. A 400 by 600 dp area passes
                // both rules, since 240000 is in range.
                if (pagebox.pageboxHints.type == "pageboxList") {
                    if (accessibilityArea_w < 300) {
                        pageboxScore -= 30000
                    }
                    if (accessibilityArea_w > 500) {
                        pageboxScore -= 30000
                    }
                    if (accessibilityArea_h < 500) {
                        pageboxScore -= 60000
                    }
                    if (accessibilityArea_h > 900) {
                        pageboxScore -= 10000
                    }
                } else {
                    if (accessibilityArea_w * accessibilityArea_h < 150_000) {
                        pageboxScore -= 50000
                    } else if (accessibilityArea_w * accessibilityArea_h > 450_000) {
                        pageboxScore -= 50000
                    }
                }
                // The pagebox wins only with a strictly higher score. When no item was eligible,
                // bestScore is still Int.MIN_VALUE, so the pagebox wins with any score. A win
                // replaces the item with a synthetic pagebox item and sets usesPagebox, which
                // keeps the pagebox out of later areas.
                if (pageboxScore > bestScore) {
                    bestItem = FeedItem()
                    bestItem.type = "pagebox"
                    bestItem.id = pagebox.groupId
                    bestItem.groupId = pagebox.groupId
                    bestItem.sidebarType = pagebox.pageboxHints.type
                    usesPagebox = true
                    bestScore = pageboxScore
                }
            }

            // The score is replaced with -100000 rather than added to, and the areas already
            // filled keep their items while the later areas stay empty.
            if (bestItem == null) {
                this.score = -100000
                // No more items to use
                return
            }

            // Clamp so a single hopeless area can't drag the total down without bound.
            score += max(-100000, bestScore)
            (this.items as ArrayList<FeedItem>).add(bestItem)
            // The id is recorded so later areas skip this item; for a pagebox win it is the
            // pagebox's groupId.
            val id = bestItem.id
            id?.let { unusedIds.add(id) }
        }
    }

    /**
     * Create a group from an input Parcel.
     *
     * @param in parcel containing a non-null Bundle containing a template name,
     * a [String] array of item ids belonging to this group
     * and the section id from which the group came
     */
    constructor(`in`: Parcel) {
        // Expects the Bundle written by writeToParcel; a missing bundle, page type, template name
        // or id array throws IllegalArgumentException.
        franchise = null
        // The class loader of this class is passed so the Bundle can unmarshal its nested
        // franchise Bundle.
        val outBundle = `in`.readBundle(javaClass.classLoader)
                        ?: throw IllegalArgumentException("Missing bundle in parcel")
        val templateName = outBundle.getString("template")
        val itemIds = outBundle.getStringArray("itemIds")
        val sectionId = outBundle.getString("sectionId")

        // Find the type
        val pageType = outBundle.getString("pageType")
                       ?: throw IllegalArgumentException("Missing page type in parcel")
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        type = Type.valueOf(pageType)

        if (null == templateName || null == itemIds) {
            throw IllegalArgumentException("Not enough information to unparcel group")
        }

        // Hook up the template
        template = FlipboardManager.instance.findTemplateByName(templateName)
                   ?: throw IllegalArgumentException("Couldn't find template").also {
                       // Reports the missing template name to CrashReporter before the exception
                       // is thrown.
                       CrashReporter.reportException(it, "Template name was $templateName")
                   }

        // Hook up the items
        items = ArrayList(itemIds.size)
        // Uses the user's saved section when there is one; otherwise a new Section is made from
        // the stored id. Without a section, items stays empty.
        var saved = FlipboardManager.instance.user.findSection(sectionId)
        if (null == saved && null != sectionId) {
            saved = Section(sectionId, null, null, null, null, false)
        }
        section = saved
        section?.let { section ->
            for (itemId in itemIds) {
                // Ids the section can't resolve are filled from the stored pagebox JSON. The key
                // is removed after the first miss, so only the first unresolved id can get it, and
                // any further misses are dropped, leaving fewer items than ids.
                var item = section.findItemById(itemId)
                if (null == item) {
                    val pageboxItemJSON = outBundle.getString("pageboxItem")
                    if (null != pageboxItemJSON) {
                        item = Json.fromJson(pageboxItemJSON, FeedItem::class.java)
                    }
                    // Remove this item, so we can be absolutely sure we only include it once
                    outBundle.remove("pageboxItem")
                }
                if (null != item) {
                    (items as ArrayList<FeedItem>).add(item)
                }
            }
        }

        // Score
        score = outBundle.getInt("score")

        // Pagebox?
        val pageboxJson = outBundle.getString("pagebox")
        // writeToParcel stores the pagebox with toString, so that output has to stay JSON that
        // Json.fromJson can read back into a SidebarGroup.
        val box = if (null == pageboxJson) null else Json.fromJson(pageboxJson, SidebarGroup::class.java)

        // Franchise info
        val franchiseMetaBundle = outBundle.getBundle("franchiseMeta")
        if (franchiseMetaBundle != null) {
            // Franchise info is rebuilt only when a franchise Bundle was written.
            franchise = FranchisePageInfo.fromBundle(franchiseMetaBundle)
        }

        pagebox = box
        // The ad is not parcelled, so a restored AD group has a null ad.
        ad = null
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Builds a one-line description for logging: the template name, the franchise item's id or
     * "none", then each item's 1-based number, type, cover title and id, each item starting with a
     * tab.
     */
    override fun toString(): String {
        val result = StringBuilder(template.name)

        // Append the franchise too, we want to know if we had franchise on this page
        result.append("franchise: ")
        result.append(franchise?.item?.id ?: "none")

        var count = 0

        for (item in items) {

            // Append count
            ++count
            result.append("\tItem ").append(count).append(": ")

            // Append the item info
            result.append(item.type).append(", ")
            result.append(SectionCoverUtils.getCoverTitle(item)).append(", ")
            result.append(item.id)
        }

        return result.toString()
    }

    /**
     * Flatten this [Group] as a set of strings and write to a [Bundle]
     * for safe-keeping.
     */
    override fun writeToParcel(output: Parcel, i: Int) {
        // Only the template name, item ids, score, section id, pagebox, franchise and page type
        // are written; the items themselves are found again on restore.
        val outBundle = Bundle()
        outBundle.putString("template", template.name)
        // The array has one slot per item, but only items with a type fill a slot, so the trailing
        // slots stay null: 3 items with one untyped give [id1, id2, null].
        val itemIds = arrayOfNulls<String>(items.size)
        var idIndex = 0
        for (item in items) {
            if (item.type != null) {
                itemIds[idIndex] = item.id
                idIndex++
                if (item.isPagebox) {
                    // Remember the pagebox item itself; it is restored when the section can't supply it
                    outBundle.putString("pageboxItem", item.toString())
                }
            }
        }
        outBundle.putStringArray("itemIds", itemIds)
        outBundle.putInt("score", score)

        // Without a section no id is written, and the restore path then makes no fallback Section.
        section?.let { outBundle.putString("sectionId", it.remoteId) }

        pagebox?.let { outBundle.putString("pagebox", it.toString()) }
        franchise?.let { outBundle.putBundle("franchiseMeta", it.toBundle()) }
        // Written last, by enum name, for Type.valueOf on restore.
        outBundle.putString("pageType", type.name)
        output.writeBundle(outBundle)
    }

    /**
     * Size limits for scoreBox. Each setter caps its value at the limit given to the constructor;
     * scoreItem passes the whole page size in dp, so a minimum larger than the page can't make
     * every area fail it. Example: with limitWidth 360, setting minWidth to 400 stores 360.
     */
    class LayoutBounds(private val limitWidth: Int, private val limitHeight: Int) {
        var minWidth: Int = 0
            set(minWidth) {
                field = min(minWidth, limitWidth)
            }

        var minHeight: Int = 0
            set(minHeight) {
                field = min(minHeight, limitHeight)
            }

        var maxWidth: Int = 0
            set(maxWidth) {
                field = min(maxWidth, limitWidth)
            }

        var maxHeight: Int = 0
            set(maxHeight) {
                field = min(maxHeight, limitHeight)
            }

    }

    companion object {
        /**
         * Required by Parcelable; createFromParcel uses the Parcel constructor, so a bad bundle
         * throws from there.
         */
        @JvmField val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(input: Parcel): Group {
                return Group(input)
            }

            override fun newArray(i: Int): Array<Group?> {
                return arrayOfNulls(i)
            }
        }

        /**
         * Score an item to determine how suitable it is for a given area of a template.
         */
        fun scoreItem(
                wStandard: Int, hStandard: Int, area: SectionPageTemplate.Area,
                section: Section, item: FeedItem, usesHiDensityTypes: Boolean, debug: StringBuilder?): Int {
            // Score is composed from adding up items that can be positive or negative.

            var prominence = item.prominence
            // Combines type-specific rules into one score for an item in one area, using dp sizes
            // throughout. Positive parts reward a good fit and negative parts penalize poor ones,
            // and a few cases return early or replace the score outright.
            val prominenceOverrideType = section.prominenceOverrideType
            // Native ads, videos, sections and audio ignore prominence and use a factor of 1.0.
            // For other items a "highDensity" override sets prominence 0.3, giving 2.0 - 0.6 =
            // 1.4, and "lowDensity" sets 0.6, giving 1.5 - 0.6 = 0.9. Later post checks use this
            // overridden prominence, while canGrowToDisplayCaption reads item.prominence directly.
            val scaleFactor = if (item.isNativeAd || item.isVideo || item.isSection || item.isAudio) {
                1.0f
            } else {
                // Allow global overrides of prominence to adjust the importance of images vs. text in layout.
                if (prominenceOverrideType != null) {
                    if (prominenceOverrideType == "highDensity") {
                        prominence = 0.3f
                    } else if (prominenceOverrideType == "lowDensity") {
                        prominence = 0.6f
                    }
                }

                // Maps prominence to a factor: 0 gives 2.0, 0.5 gives 1.0, and 1.0 gives 0.5.
                // Above 0.5 the factor is below 1, which shrinks the area.
                if (prominence > 0.5f) {
                    1.5f - prominence
                } else {
                    2.0f - prominence * 2.0f
                }
            }

            // The area's size as fractions of the page, chosen for the density mode in use.
            val areaWidthFactor = area.getWidth(usesHiDensityTypes)
            val areaHeightFactor = area.getHeight(usesHiDensityTypes)

            // This is the display density, not the scaled one, so dividing pixels by it gives dp.
            val fontSizeScaling = FlipboardManager.instance.resources.displayMetrics.density

            // Calculations
            val areaWidth = (areaWidthFactor * wStandard * scaleFactor).toInt()
            val areaHeight = (areaHeightFactor * hStandard * scaleFactor).toInt()

            // To make the math easier, we're going to work on accessibility scale points rather than pixels directly
            val accessibilityArea_w = (wStandard / fontSizeScaling).toInt()
            val accessibilityArea_h = (hStandard / fontSizeScaling).toInt()
            val accessibilityAreaWidth = (areaWidth / fontSizeScaling).toInt()
            val accessibilityAreaHeight = (areaHeight / fontSizeScaling).toInt()

            // An area that rounds to 0 dp returns -50000 at once, skipping every other check.
            if (accessibilityAreaWidth <= 0 || accessibilityAreaHeight <= 0) {
                addReason(debug, -50000, "noRoom")
                return -50000
            }

            val minHeight = 275

            var maybeTextHeight = 0
            var score = 0

            // A page shorter than 275 dp costs 1000 plus 10 per missing dp: 250 dp gives -1000 -
            // 250 = -1250.
            if (accessibilityArea_h < minHeight) {
                val penalty = -1000 - 10 * (minHeight - accessibilityArea_h)
                addReason(debug, penalty, "too narrow")
                score += penalty
            }

            // Can this area take advantage of full bleed images
            val wantsFullBleed = if (usesHiDensityTypes) {
                // Vertically scrolling areas
                area.fullBleedPortrait
            } else {
                // Horizontally scrolling areas
                area.fullBleedLandscape
            }

            val displayMetrics = FlipboardManager.instance.resources.displayMetrics

            // Round-up items get a box score of at least 320 by 480 dp, capped at the page size,
            // and then still go through the type checks below.
            if (item.isRoundUp) {
                val layoutBounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                layoutBounds.minWidth = 320
                layoutBounds.minHeight = 480

                score += scoreBox(accessibilityAreaWidth, accessibilityAreaHeight, layoutBounds, debug, item.type)
            }

            val captionItem = item.captionItem
            val captionText = captionItem?.text
            // A caption counts only when it is non-blank, and it may grow the layout only when the
            // item's own prominence is at least 0.5.
            val itemHasExtendedCaption = captionText != null && !captionText.isBlank()
            val canGrowToDisplayCaption = itemHasExtendedCaption && item.prominence >= 0.5f

            if (item.isStatus) {
                // Wide areas suit status items: a 600 by 400 area has aspect 1.5 and gets +200,
                // while an aspect below 0.8 gets -200.
                val areaAspect = areaWidth.toFloat() / areaHeight.toFloat()

                if (areaAspect > 1.2f) {
                    addReason(debug, 200, "wide")
                    score += 200
                }

                if (areaAspect < 0.8f) {
                    addReason(debug, -200, "tall")
                    score -= 200
                }

                // Measure the original tweet; fall back to its first url when it has no text
                val original = item.findOriginal()
                var primaryText = original.plainText
                if (primaryText == null || primaryText.isEmpty()) {
                    primaryText = original.urls?.firstOrNull()
                }

                if (primaryText != null) {
                    // Measures the tweet text at the large status line height within the area's dp
                    // width.
                    val mediumStatusTextMeasure = measureText(primaryText, accessibilityAreaWidth, R.dimen.section_status_text_large, R.dimen.text_size_medium)

                    // Leave room above for the username & image, and below for attribution
                    val verticalPadding = 50 + (if (original.hasRetweetAttribution()) 15 else 0) + 60 + (if (item.hasDoubleChinAttribution()) 90 else 0)
                    val text = captionItem?.text
                    val attributionMeasure = if (canGrowToDisplayCaption && text != null) {
                        measureText(text, accessibilityAreaWidth, R.dimen.section_status_text_small, R.dimen.text_size_medium)
                    } else {
                        TextMeasure(0, 0)
                    }
                    // Twice the item spacing, in dp.
                    val horizontalPadding = (FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.item_space) / fontSizeScaling * 2).toInt()
                    // The width times the height left after padding, so a dp area rather than a
                    // width, kept at least width times 1. Example: 300 wide, 400 high, 215
                    // vertical and 16 horizontal padding gives 300 × 169 = 50700.
                    val textBoxWidth = accessibilityAreaWidth * max(accessibilityAreaHeight - verticalPadding - horizontalPadding, 1)
                    val textBoxHeight = mediumStatusTextMeasure.height + attributionMeasure.height
                    // Both values are Ints, so the division truncates before toFloat. A ratio of 4
                    // or more is penalized by -10 × ratio^1.1, with the ratio capped at 100: a
                    // ratio of 10 gives about -125.
                    val textScale = (textBoxWidth / textBoxHeight).toFloat()

                    if (textScale >= 4) {
                        // Penalize text that would have to be blown up to fill the area
                        val sizeScore = (-10.0 * min(textScale, 100f).toDouble().pow(1.1)).toInt()
                        addReason(debug, sizeScore, "tooBig")
                        score += sizeScore
                    }

                    // Compares the measured text and caption to the box; above 0.8 the penalty is
                    // -1500 times the factor, so a factor of 1.0 gives -1500.
                    val attributionGrowthFactor = (mediumStatusTextMeasure.width.toFloat() + attributionMeasure.width) / textBoxWidth
                    if (attributionGrowthFactor > 0.8) {
                        val sizeScore = (-1500 * attributionGrowthFactor).toInt()
                        score += sizeScore
                        addReason(debug, sizeScore, "tooSmall")
                    }
                } else {
                    // A status with neither text nor a url costs 10000.
                    score -= 10000

                    addReason(debug, -10000, "noContent")
                }
            } else {
                val headline = item.strippedTitle
                val attribution = item.primaryItem.plainText
                if (item.isImage) {
                    // Make sure we leave room for the text at the bottom. Currently no font scaling.
                    var pixelHeightReserved = 0
                    if (item.hasDoubleChinAttribution()) {
                        pixelHeightReserved += (90 * fontSizeScaling).toInt()
                    }
                    // Penalize for any headlines
                    if (headline != null) {
                        val id = if (FlipboardManager.instance.isTablet) {
                            R.dimen.section_item_text_normal
                        } else {
                            R.dimen.section_status_text_small
                        }
                        val headlineLineHeight = FlipboardManager.instance.resources.getDimensionPixelSize(id)
                        val headlineLinesNeeded = ceil((headline.length.toFloat() / (areaWidth.toDouble() * 1.8 / headlineLineHeight.toDouble()).toInt()).toDouble()).toInt()
                        pixelHeightReserved += headlineLinesNeeded * headlineLineHeight
                    }
                    if (attribution != null) {
                        val pixelLineHeight = FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.attribution_status_body)
                        val lines = ceil((attribution.length.toFloat() / (areaWidth.toDouble() * 1.8 / pixelLineHeight.toDouble()).toInt()).toDouble()).toInt()
                        pixelHeightReserved += lines * pixelLineHeight
                    }

                    // A full-bleed image earns 250 and gets 54 dp of the reserved height back,
                    // giving the image a taller box in scoreImage.
                    if (wantsFullBleed && item.canShowFullBleedImage(areaWidthFactor, areaHeightFactor)) {
                        addReason(debug, 250, "full")
                        score += 250

                        // A full bleed image gets some of the reserved height back.
                        pixelHeightReserved -= (54 * fontSizeScaling).toInt()
                    }
                    // The image is scored against the area height minus the reserved text height.
                    score += scoreImage(item, areaWidth, areaHeight - pixelHeightReserved, debug)
                } else if (item.isPost) {
                    val image = item.availableImage
                    val title = headline
                    val byline = attribution

                    // Every post starts at +150, and a full-bleed-capable area adds 100.
                    addReason(debug, 150, "post-base")
                    score += 150

                    if (wantsFullBleed && item.canShowFullBleedImage(areaWidthFactor, areaHeightFactor)) {
                        addReason(debug, 100, "full")
                        score += 100
                    }

                    // Largest title size as base, if we have title
                    var titleHeightAt6sp = 0
                    var titleHeightAt4sp = 0
                    if (title != null) {
                        val postTitleLineHeight = FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_post_title_large)
                        val accessibilityPostTitleLineHeight = (postTitleLineHeight / fontSizeScaling).toInt()
                        val id = if (FlipboardManager.instance.isTablet) {
                            R.dimen.section_post_title_small_tablet
                        } else {
                            R.dimen.section_post_title_tiny
                        }
                        val pixelSmallTitleHeight = FlipboardManager.instance.resources.getDimensionPixelSize(id)
                        val accessibilitySmallTitleHeight = (pixelSmallTitleHeight / fontSizeScaling).toInt()
                        // The title estimates are lines × width × line height, so they are dp
                        // areas. Example at font scale 1: width 300 and line height 30 give 18
                        // characters per line, so a 60-character title takes 4 lines and 4 × 300 ×
                        // 30 = 36000.
                        val denseLinesNeeded = ceil((title.length.toFloat() / (1.8 * accessibilityAreaWidth / accessibilityPostTitleLineHeight.toDouble()).toInt()).toDouble()).toInt()
                        titleHeightAt6sp = (denseLinesNeeded * accessibilityAreaWidth.toFloat() * accessibilityPostTitleLineHeight * displayMetrics.scaledDensity / fontSizeScaling).toInt()
                        val smallLinesNeeded = ceil((title.length.toFloat() / (1.8 * accessibilityAreaWidth / accessibilitySmallTitleHeight.toDouble()).toInt()).toDouble()).toInt()
                        titleHeightAt4sp = (accessibilityAreaWidth.toFloat() * smallLinesNeeded * accessibilitySmallTitleHeight * displayMetrics.scaledDensity / fontSizeScaling).toInt()
                    }

                    val description = item.strippedExcerptText
                    var descriptionHeight = 0
                    var compactDescriptionHeight = 0
                    // Without an excerpt, the byline stands in as the description text.
                    val text = description ?: byline
                    if (text != null) {
                        val descriptionLineHeight = FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_item_text_excerpt_large)
                        val accessibilityDescriptionLineHeight = (descriptionLineHeight / fontSizeScaling).toInt()
                        val lines = ceil((text.length.toFloat() / (1.8 * accessibilityAreaWidth / accessibilityDescriptionLineHeight.toDouble()).toInt()).toDouble()).toInt()
                        descriptionHeight = (lines * accessibilityAreaWidth.toFloat() * accessibilityDescriptionLineHeight * displayMetrics.scaledDensity / fontSizeScaling).toInt()
                        val excerptLineHeight = (FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_item_text_excerpt) / fontSizeScaling).toInt()
                        // The compact excerpt allows at most 2 lines on phones when there is an
                        // image, else 5. The line count is the smaller of that cap and the
                        // per-line character figure, so it doesn't depend on the text's length.
                        val maxExcerptLines = if (!FlipboardManager.instance.isTablet && image != null) 2 else 5
                        compactDescriptionHeight = (min(maxExcerptLines, (1.8 * accessibilityAreaWidth / excerptLineHeight.toDouble()).toInt()).toFloat() * excerptLineHeight * accessibilityAreaWidth * displayMetrics.scaledDensity / fontSizeScaling).toInt()
                    }

                    // The content's area at full title size plus the full description.
                    var pixelsNeeded = titleHeightAt6sp + descriptionHeight

                    // The image adds its shown size in dp², with its width capped at the area
                    // width or twice its original width, and never less than 240000. A 1200 by 800
                    // image in a 900 px area at density 3 gives 900 × 600 / 9 = 60000, so 240000
                    // is used.
                    if (image != null && image.hasValidDimensions() && prominence > .25f) {
                        val pixel_width = min(areaWidth, image.original_width * 2)
                        // The height follows the image's aspect ratio at pixel_width.
                        val pixel_height = (pixel_width.toFloat() / image.original_width * image.original_height).toInt()
                        pixelsNeeded += max((pixel_width.toDouble() * pixel_height / fontSizeScaling.toDouble() / fontSizeScaling.toDouble()).toInt(), 240000)
                    }

                    val byText = byline

                    // A cover counts as improved when the possibly overridden prominence is at
                    // least 0.5 and primaryItem is a different object from the item.
                    val isImprovedPostCover = prominence >= 0.5f && item.primaryItem !== item
                    val isPostCoverWithCaption = item.hasDoubleChinAttribution() || isImprovedPostCover
                    var available_attribution_height: Int
                    val captionTextHeight: Int
                    val captionHeight: Int

                    // Tablet covers with captions lose 100 dp for the header, 80 for double-chin
                    // attribution and 140 for a source byline: a 600 dp area keeps 280 dp.
                    if (FlipboardManager.instance.isTablet && isPostCoverWithCaption) {
                        // Reserve space for the header and attribution
                        available_attribution_height = accessibilityAreaHeight - 100
                        if (item.hasDoubleChinAttribution()) {
                            available_attribution_height -= 80
                        }
                        if (item.hasServiceItem() && byText != null && !byText.isBlank()) {
                            // Make room for the source attribution text
                            available_attribution_height -= 140
                        }
                        val caption = captionItem?.text
                        if (canGrowToDisplayCaption && caption != null) {
                            val textHeights = measureText(caption, accessibilityAreaWidth, R.dimen.section_status_text_small, R.dimen.text_size_medium)
                            captionTextHeight = textHeights.width
                            captionHeight = textHeights.height
                        } else {
                            captionTextHeight = 0
                            captionHeight = 0
                        }
                    } else {
                        available_attribution_height = accessibilityAreaHeight
                        captionTextHeight = 0
                        captionHeight = 0
                    }

                    // The usable area in dp²; aspect above 1 means more room than the content
                    // needs.
                    val pixel_area = (accessibilityAreaWidth * available_attribution_height).toFloat()
                    val aspect = pixel_area / (pixelsNeeded.toFloat() + captionHeight)

                    // Penalize for forcing items into oversized spots
                    val height_limit = 1000
                    val width_limit = 1000

                    // Areas wider or taller than 1000 dp cost 100 per extra dp: 1100 dp wide gives
                    // -10000.
                    val width_from_limit = accessibilityAreaWidth - width_limit
                    if (width_from_limit > 0) {
                        val width_score = width_from_limit * -100
                        score += width_score
                        addReason(debug, width_score, "tooWide($width_from_limit)")
                    }

                    val height_from_limit = accessibilityAreaHeight - height_limit
                    if (height_from_limit > 0) {
                        val height_score = height_from_limit * -100
                        score += height_score
                        addReason(debug, height_score, "tooTall($height_from_limit)")
                    }

                    // Check that the reserved space doesn't leave the content with no height at all
                    if (available_attribution_height <= 0) {
                        // Reserved space that uses up the whole height costs 100000, outweighing
                        // any other post score.
                        score -= 100000
                        addReason(debug, -100000, "noHeight")
                    } else if (aspect >= 1) {
                        // More room than the content needs
                        val oversizeScore = (-500 * min(aspect - 1, 18f)).toInt()
                        score += oversizeScore
                        addReason(debug, oversizeScore, "tooBig($aspect)")
                    } else {
                        // In a tight area, the compact text plus a fixed image allowance is
                        // compared with the usable area.
                        val textNeeded = (titleHeightAt4sp + compactDescriptionHeight).toFloat()
                        // Estimated space for the image when it is shown
                        val slop = ((if (item.imageUrl != null && prominence > .25f) {
                            textNeeded + (if (FlipboardManager.instance.isTablet) 87500f else 55000f)
                        } else {
                            textNeeded
                        }) + captionTextHeight) / pixel_area
                        // At slop 0.5 or more the penalty is -100 / max(1.5 - 1.2 × slop, 0.01):
                        // 0.5 gives about -111 and 1.0 gives -333, and from about 1.24 up it
                        // reaches -10000.
                        if (slop.toDouble() >= .5) {
                            val scale = max(1.5 - slop.toDouble() * 1.2, 0.01)
                            val smallScore = (-100.0 / scale).toInt()
                            score += smallScore
                            addReason(debug, smallScore, "tooSmall($slop)")
                        }
                    }
                } else if (item.isVideo) {
                    // Videos fit between 325 and 450 dp wide and 400 to 600 dp tall, capped at the
                    // page size.
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    bounds.minWidth = 325
                    bounds.minHeight = 400
                    bounds.maxWidth = 450
                    bounds.maxHeight = 600

                    score += scoreBox(
                            accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else if (item.isAudio) {
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    bounds.minWidth = 300
                    bounds.minHeight = 450
                    bounds.maxWidth = 450
                    bounds.maxHeight = 600

                    score += scoreBox(
                            accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else if (item.isSection) {
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    bounds.minWidth = 300
                    bounds.minHeight = if (FlipboardManager.instance.isTablet) 500 else 450
                    bounds.maxWidth = 450
                    bounds.maxHeight = 600

                    score += scoreBox(
                            accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else if (item.isNativeAd) {
                    val ad = item.flintAd
                    val isMagazineInlineAdCover = ad != null && "magazine" == ad.sub_type
                    // Native ads other than magazine inline covers are scored as boxes sized from
                    // their content's image and text.
                    if (ad != null && !isMagazineInlineAdCover) {
                        val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                        bounds.minWidth = 300
                        bounds.minHeight = 305
                        bounds.maxWidth = 450
                        bounds.maxHeight = 450

                        val contentItem = item.refersTo
                        if (contentItem == null) {
                            throw IllegalStateException("Missing content item for native ad")
                        }
                        val image = contentItem.availableImage
                        val excerptOrSubtitle = contentItem.strippedExcerptText ?: contentItem.subtitle

                        // Text height is fixed, but image can get bigger.
                        if (excerptOrSubtitle != null && excerptOrSubtitle.isNotEmpty()) {
                            val accessibilityDescriptionLineHeight = (FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_item_text_excerpt) / fontSizeScaling).toInt()
                            // Excerpt lines times the excerpt line height gives a fixed text
                            // height in dp.
                            maybeTextHeight = accessibilityDescriptionLineHeight * ceil((excerptOrSubtitle.length.toFloat() / (1.8 * accessibilityAreaWidth / accessibilityDescriptionLineHeight.toDouble()).toInt()).toDouble()).toInt()
                        }
                        if (image != null && image.aspectRatio() > 0.0f) {
                            // The image resizes itself to the width of the area
                            val imageHeight = (accessibilityAreaWidth / image.aspectRatio()).toInt()
                            bounds.minHeight = imageHeight + 150 + maybeTextHeight
                            bounds.maxHeight = imageHeight + 300 + maybeTextHeight
                        } else {
                            // Without a usable image, the mediated ad's video aspect ratio sizes
                            // the box instead, when it has video content.
                            val ourMediation = contentItem.dfpUnifiedNativeAd
                            if (ourMediation != null) {
                                val videoController = ourMediation.videoController
                                if (videoController.hasVideoContent()) {
                                    if (videoController.aspectRatio > 0.0f) {
                                        val imageHeight = (accessibilityAreaWidth / videoController.aspectRatio).toInt()
                                        bounds.minHeight = imageHeight + 150 + maybeTextHeight
                                        bounds.maxHeight = imageHeight + 300 + maybeTextHeight
                                    }
                                }
                            }
                        }

                        score += scoreBox(
                                accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                    } else {
                        // Score the content item the ad refers to
                        val refersTo = item.refersTo
                                       ?: throw IllegalStateException("Missing content item for native ad")
                        // Magazine inline ads, and ads with no flint ad, are scored as their
                        // content item plus 100; the assignment replaces whatever the earlier
                        // checks added. Areas under 290 dp tall then lose 50 per missing dp: 250
                        // gives -2000.
                        score = scoreItem(
                                wStandard, hStandard, area, section, refersTo, usesHiDensityTypes, debug) + 100
                        addReason(debug, 100, "native ad")

                        if (accessibilityAreaHeight < 290) {
                            val sizeScore = (accessibilityAreaHeight - 290) * 50
                            score += sizeScore
                            addReason(debug, sizeScore, "tooSmall nativeAd")
                        }
                    }

                } else if (item.isRateMe) {
                    // Rate-me items fit 360 to 600 dp wide and 310 to 380 dp tall.
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    bounds.minWidth = 360
                    bounds.minHeight = 310
                    bounds.maxWidth = 600
                    bounds.maxHeight = 380

                    score += scoreBox(
                            accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else if (item.isVideoAd) {
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    bounds.minWidth = 300
                    bounds.minHeight = 450
                    bounds.maxWidth = 450
                    bounds.maxHeight = 600

                    if (item.vast != null) {
                        // With a VAST mp4 of known size, the width range is capped at the area
                        // width and the height follows the video at that width plus up to 150: a
                        // 1280 by 720 video in a 360 dp area gives 202 to 352, in integer math.
                        val mp4File = VastParser.selectLargestMp4(VastParser.getMediaFiles(item.vast))
                        if (mp4File != null && mp4File.width > 0 && mp4File.height > 0) {
                            bounds.minWidth = min(accessibilityAreaWidth, 300)
                            bounds.maxWidth = min(accessibilityAreaWidth, 450)
                            bounds.minHeight = mp4File.height * accessibilityAreaWidth / mp4File.width
                            bounds.maxHeight = mp4File.height * accessibilityAreaWidth / mp4File.width + 150
                        }
                    }

                    score += scoreBox(accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else if (item.isMraidAd) {
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    bounds.minWidth = 300
                    bounds.minHeight = 300
                    bounds.maxWidth = 360
                    bounds.maxHeight = 350
                    // MRAID ads with a size use that height plus 50 to 100 dp.
                    if (item.size != null) {
                        bounds.minHeight = item.size.height + 50
                        bounds.maxHeight = item.size.height + 100
                    }
                    score += scoreBox(accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else if (item.isMraidAdx) {
                    val bounds = LayoutBounds(accessibilityArea_w, accessibilityArea_h)
                    // The width and height ranges come from the item's DFP ad sizes, with 50 dp
                    // added to the heights.
                    bounds.minWidth = item.minDfpAdWidth
                    bounds.minHeight = item.minDfpAdHeight + 50
                    bounds.maxWidth = item.maxDfpAdWidth
                    bounds.maxHeight = item.maxDfpAdHeight + 50

                    score += scoreBox(accessibilityAreaWidth, accessibilityAreaHeight, bounds, debug, item.type)
                } else {
                    // Types that no branch handles cost 10000.
                    score -= 10000

                    addReason(debug, -10000, "unknown item type")
                }
            }

            return score
        }

        /**
         * Score an image to determine how unsuitable it is for an area, from its aspect ratio
         * and resolution.
         *
         * @param item the `FeedItem` containing the image
         * @param area_w the width of the area
         * @param area_h the height of the area
         */
        private fun scoreImage(item: FeedItem, area_w: Int, area_h: Int, debug: StringBuilder?): Int {
            // Scores by how close the image's shape is to the area and how far it would be scaled
            // up; an item with no image is penalized by area size.
            val img: Image? = item.availableImage

            // Width over height; the caller may pass a height already reduced for reserved text.
            val layout_aspect = area_w.toFloat() / area_h.toFloat()
            var image_w = img?.original_width?.toFloat() ?: 0f
            var image_h = img?.original_height?.toFloat() ?: 0f

            // Images without dimensions are treated as 3:2.
            if (img != null && (img.original_width == 0 || img.original_height == 0)) {
                image_w = 480f
                image_h = 320f
            }

            var score = 0

            // No image costs twice the longer side: 600 by 400 gives -1200.
            if (image_w > 0 && image_h > 0) {
                val image_aspect = image_w / image_h

                // Positive when the image is wider in proportion than the area.
                val aspect_diff = image_aspect - layout_aspect
                // Above 0.2 the penalty is -50 / max(0.07, 1 - diff): a diff of 0.5 gives -100.
                if (aspect_diff > .2) {
                    val vertical_score = (-50 / max(0.07, (1 - aspect_diff).toDouble())).toInt()
                    score += vertical_score
                    addReason(debug, vertical_score, "wrongaspect-too-tall,diff=$aspect_diff")
                }
                // Below -0.07 the penalty is -600 / max(0.01, 1 + diff): a diff of -0.5 gives
                // -1200. Otherwise the bonus is 100 / max(0.07, diff), which is 1428 near a match
                // and 200 at 0.5, so a diff of 0.5 nets +100 with the penalty above.
                if (aspect_diff < -0.07) {
                    val horizontal_score = (-600 / max(.01, (1 + aspect_diff).toDouble())).toInt()
                    score += horizontal_score
                    addReason(debug, horizontal_score, "wrongaspect-too-short,diff=$aspect_diff")
                } else {
                    // Bonus that shrinks as the image gets further from the container's shape
                    val box_score = (100 / max(0.07, aspect_diff.toDouble())).toInt()
                    score += box_score
                    addReason(debug, box_score, "aspect,diff=$aspect_diff")
                }

                // Penalize images that would have to be scaled up a lot
                val x_resolution = area_w.toFloat() / image_w
                val y_resolution = area_h.toFloat() / image_h
                if (x_resolution > 3 && x_resolution > y_resolution) {
                    val lowQualityScore = (x_resolution * -100).toInt()
                    addReason(debug, lowQualityScore, "lowQuality")
                    score += lowQualityScore
                } else if (y_resolution > 3) {
                    val lowQualityScore = (y_resolution * -100).toInt()
                    addReason(debug, lowQualityScore, "lowQuality")
                    score += lowQualityScore
                }
            } else {
                // Penalty for when we don't have an image
                val sizeScore = max(area_w, area_h) * -2
                addReason(debug, sizeScore, "noImage")
                score += sizeScore
            }

            return score
        }


        /**
         * The score to use for items where all we need to know is whether they will fit in the box.
         *
         * @param area_w the width of the box in points
         * @param area_h the height of the box in points
         * @param bounds the sizes the item fits into
         * @param reason the item type, used to label the score
         */
        private fun scoreBox(
                area_w: Int, area_h: Int, bounds: LayoutBounds, debug: StringBuilder?, reason: String?): Int {
            // Starts from +150, then costs 500 per dp below a minimum and 50 per dp above a
            // maximum. An area 280 dp wide against a 300 dp minimum gives 150 - 10000 = -9850.
            var score = 150

            addReason(debug, 150, "$reason-base")

            if (area_w < bounds.minWidth) {
                val widthPenalty = 500 * (area_w - bounds.minWidth)
                score += widthPenalty

                addReason(debug, widthPenalty, "tooNarrow")
            } else if (area_w > bounds.maxWidth) {
                val wastedStretch = 50 * (bounds.maxWidth - area_w)
                score += wastedStretch

                addReason(debug, wastedStretch, "tooWide")
            }

            if (area_h < bounds.minHeight) {
                val heightPenalty = 500 * (area_h - bounds.minHeight)
                score += heightPenalty

                addReason(debug, heightPenalty, "tooShort")
            } else if (area_h > bounds.maxHeight) {
                val wastedStretch = 50 * (bounds.maxHeight - area_h)
                score += wastedStretch

                addReason(debug, wastedStretch, "tooTall")
            }

            return score
        }

        // Just a stub
        fun addReason(debug: StringBuilder?, score: Int, label: String) {
        }

        // Estimates the width and height of a string of text, based on a given maxWidth
        private fun measureText(text: CharSequence, maxWidth: Int, lineHeightDimension: Int, typicalTextSizeDimension: Int): TextMeasure {
            // Estimates text as dp areas, not as lengths.
            val resources = FlipboardManager.instance.resources
            val displayMetrics = resources.displayMetrics
            val textScale = displayMetrics.density
            val lineHeight = (resources.getDimensionPixelSize(lineHeightDimension) / textScale).toInt()
            val typicalLineHeight = (resources.getDimensionPixelSize(typicalTextSizeDimension) / textScale).toInt()
            val width = maxWidth.toFloat()
            // Characters per line are width / lineHeight / 0.8, truncated, and the line count is
            // at least 1. Width 300 and line height 25 give 15 characters per line, so 40
            // characters take 3 lines and the height is 3 × 300 × 25 = 22500 at font scale 1.
            val lineCount = max(ceil((text.length.toFloat() / (width / lineHeight / 0.8f).toInt()).toDouble()).toInt(), 1)
            val height = (lineCount * width * lineHeight * displayMetrics.scaledDensity / textScale).toInt()
            val typicalLineCount = max(ceil((text.length.toFloat() / (width / typicalLineHeight / 0.8f).toInt()).toDouble()).toInt(), 1)
            // The width field repeats the same estimate at the typical text size.
            val measuredWidth = (width * typicalLineCount * typicalLineHeight * displayMetrics.scaledDensity / textScale).toInt()

            return TextMeasure(measuredWidth, height)
        }

        /**
         * Object that contains the measurements of a string of text, based on a given maxWidth
         */
        class TextMeasure(width: Int, height: Int) {
            /**
             * Both values are products of width and line height, as measureText builds them, and
             * callers add them to other dp-area figures.
             */
            val width: Int = width
            val height: Int = height
        }
    }
}
