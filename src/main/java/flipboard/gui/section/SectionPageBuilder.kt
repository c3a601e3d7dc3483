package flipboard.gui.section

import android.content.res.Configuration
import flipboard.activities.FLPreferenceFragment
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.resources.Resources2
import flipboard.service.FLAdManager
import flipboard.service.FeedItemPreloader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.util.CrashReporter
import flipboard.util.Log
import kotlin.math.ceil

/**
 * Builder for [Group]s from lists of [FeedItem]s. Chooses page templates by scoring them,
 * taking previous pages and pageboxes into account.
 */
object SectionPageBuilder {
    private val log = Log.getLog("templates")

    /** Template used for pages that show a single item */
    @JvmStatic
    val defaultTemplate: SectionPageTemplate = SectionTemplates.backupTemplate

    /** Template for numbered sections, as appropriate for the current device */
    val sectionTemplate: SectionPageTemplate = if (FlipboardManager.instance.isTablet) {
        if (FlipboardManager.instance.resources
                        .getBoolean(Resources2.Bool.is_tablet_large)) {
            SectionTemplates.nytMostEmailedTemplate
        } else {
            SectionTemplates.doubleTeamTemplate
        }
    } else defaultTemplate

    /** Creates a section item group from a `FeedItem` of type group. */
    @JvmStatic
    fun buildGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, viewportWidth: Int, viewportHeight: Int): List<Group> {
        val output = arrayListOf<Group>()
        // Capacity only; items removed by the user's filter are skipped, but each item still gets
        // its parent group set.
        val availableItems = ArrayList<FeedItem>(if (franchiseItem.items == null) 0 else franchiseItem.items!!.size)
        franchiseItem.items?.let { items ->
            for (item in items) {
                if (!FlipboardManager.instance.user.isItemHidden(item)) {
                    if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isFlipboardProfile && section.matchesUserId(item.userid)) {
                        // Use the resolved item instead of the activity item
                        availableItems.add(FeedItemPreloader.resolveActivityItem(item) ?: item)
                    }
                    else {
                        availableItems.add(item)
                    }
                }
                item.parentGroup = franchiseItem
            }
        }

        var franchisePageIndex = 0
        // Each pass removes the items the built page used, so the loop ends once every item is
        // placed; the cover and pillar layouts consume all remaining items in one page.
        while (!availableItems.isEmpty()) {
            var pageGroup: Group?
            val shouldFillForCover = franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover" && availableItems.size >= SectionTemplates.homeFeedCoverTemplate.numberOfItems

            val preferredLayoutStyle = franchiseItem.groupRenderHints?.preferredLayoutStyle
            val shouldFillForPillars = preferredLayoutStyle == "fourUpGrid" && availableItems.size >= SectionTemplates.getPillarsTemplate().numberOfItems
            if (shouldFillForCover) {
                pageGroup = Group(section, SectionTemplates.homeFeedCoverTemplate, availableItems, null, true, viewportWidth, viewportHeight, true)
                availableItems.clear()
            }
            else if (shouldFillForPillars) {
                pageGroup = Group(section, SectionTemplates.getPillarsTemplate(), availableItems, null, true, viewportWidth, viewportHeight, true)
                availableItems.clear()
            }
            else {
                var buildResult = buildGroup(section, availableItems, precedingGroups, ArrayList(), viewportWidth, viewportHeight, true)
                pageGroup = buildResult.first
                availableItems.removeAll(buildResult.second)
            }
            // buildGroup falls back to a single-item page for non-empty input, so a null group is
            // not expected here.
            if (pageGroup == null) {
                continue
            }
            val franchiseInfo = FranchisePageInfo(franchiseItem)
            franchiseInfo.title = franchiseItem.title
            val detailSectionLink = franchiseItem.detailSectionLink
            if (detailSectionLink != null) {
                franchiseInfo.remoteId = detailSectionLink.remoteid
                franchiseInfo.footerTitle = detailSectionLink.title
            }
            franchiseInfo.pageInFranchise = franchisePageIndex++
            pageGroup.franchise = franchiseInfo
            val vendorVerifications = franchiseItem.adHolder?.ad?.vendor_verification_scripts
            pageGroup.verifications = vendorVerifications
            output.add(pageGroup)
        }

        // The total can only be set after all pages exist, so it is filled in on a second pass.
        for (page in output) {
            page.franchise?.totalPagesInFranchise = output.size
        }

        return output
    }

    /**
     * Builds a Group for the provided list of items.
     * We'll consider all possible templates that can fit the given set of items and return
     * the one that yields the best score.
     */
    @JvmStatic
    fun buildGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, viewportWidth: Int, viewportHeight: Int, allowDuplicates: Boolean): Pair<Group?, List<FeedItem>> {
        // The inner check can never be true inside this branch, so empty input just returns no
        // group and no consumed items.
        if (items.isEmpty()) {
            if (!items.isEmpty()) {
                CrashReporter.reportException(IllegalStateException("Brand safety checks caused potential section loading issue"), "There are ${items.size} non-brand safe items. Section EOF: ${section.isEndOfFeedReached}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, emptyList())
        }

        // Pages are laid out in the viewport height minus the action bar.
        val groupTitleBarHeight = viewportHeight - toolbarHeight
        val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Replaces list items by the items referring to them
        fun flattenItems(group: Group): List<FeedItem> {
            val flattenedItems = mutableListOf<FeedItem>()
            for (item in group.items) {
                if (item.isType("list")) {
                    item.referredByItems?.let { flattenedItems.addAll(it) }
                } else {
                    flattenedItems.add(item)
                }
            }
            return flattenedItems
        }

        var chosenGroup: Group?

        if (FLPreferenceFragment.forcedTemplate != null && FLPreferenceFragment.forcedTemplate.numberOfItems <= items.size) {
            chosenGroup = Group(section, FLPreferenceFragment.forcedTemplate, items, null, portrait, viewportWidth, groupTitleBarHeight, allowDuplicates)
            return Pair(chosenGroup, flattenItems(chosenGroup))
        }

        when {
            section.meta2.numbered -> chosenGroup = Group(section, sectionTemplate, items, null, portrait, viewportWidth, groupTitleBarHeight, allowDuplicates)
            else -> {
                // for single item albums and albums with cover items we show an album view
                val firstItem = items[0]
                if (firstItem.isAlbum || firstItem.isSectionCover) {
                    chosenGroup = Group(section, defaultTemplate, firstItem, Group.Type.REGULAR)
                } else {
                    chosenGroup = chooseGroup(section, items, precedingGroups, pageboxes, viewportWidth, groupTitleBarHeight, portrait, 1, allowDuplicates)
                }
            }
        }

        if (chosenGroup != null) {
            var position = 0
            // Scans back to the newest group with a positive position and continues numbering from
            // its last item; for a group at position 3 with 4 items, the next page starts at 3 + 3
            // + 1 = 7.
            var i = precedingGroups.size - 1
            while (i >= 0 && position == 0) {
                val group = precedingGroups[i]
                if (group.position > 0) {
                    position = group.position + (if (group.items.size > 0) group.items.size - 1 else 0)
                }
                i--
            }
            chosenGroup.position = position + 1
        }

        // Only the first item is placed, so the caller removes just that one item and makes
        // progress.
        if (chosenGroup == null) {
            // None found, return a page for the first item by itself
            chosenGroup = Group(section, defaultTemplate, items.first(), Group.Type.REGULAR)
        }

        // The returned list is what callers remove from their pending items, so list items must be
        // swapped for the items that refer to them.
        val flattenedGroupItems = flattenItems(chosenGroup)
        if (log.enabled) {
            // These shadow the parameters, so debug scores use the full screen size and not the
            // viewport.
            val viewportWidth = DisplayUtil.getScreenWidth()
            val viewportHeight = DisplayUtil.getScreenHeight()
            val content = chosenGroup.template.getAreas(portrait)
            log.debug("template %s - %s", chosenGroup.template.name, chosenGroup.template.description)
            var i = 0
            val len = chosenGroup.items.size
            while (i < len) {
                val builder = StringBuilder()
                val item = chosenGroup.items[i]
                val score = Group.scoreItem(viewportWidth, viewportHeight, content[i], section, item, portrait, builder)
                log.debug("item score, " + item.hashCode() + ", " + score + ", " + item.type + ", " + item.id + ", " + item.title + ", " + builder)
                i++
            }
            log.debug("group score, %d", chosenGroup.score)
        }
        return Pair(chosenGroup, flattenedGroupItems)
    }

    /**
     * Choose a SectionPageTemplate to group the passed in items
     *
     * @param items The page items to partition.
     * @param groups The groups that have already been generated for the section/magazine.
     * @param sidebarGroups The pageboxes that may be placed on the page; a chosen one is removed from the list.
     * @param viewportWidth The width of the viewport in px
     * @param viewportHeight The height of the viewport in px
     * @param lookAhead The number of further pages to consider, so as to allow the template
     *              choice to have an impact.
     * @param allowDuplicates true if duplicate items are allowed
     * @return Group
     */
    private fun chooseGroup(section: Section, items: List<FeedItem>, groups: List<Group>, sidebarGroups: MutableList<SidebarGroup>, viewportWidth: Int, viewportHeight: Int, portrait: Boolean, lookAhead: Int, allowDuplicates: Boolean): Group? {
        val templates = allowedTemplates(section, groups)
        val currentPageNumber = groups.size
        var best: Group? = null
        var chosenPagebox: SidebarGroup? = null
        var insertPageboxInline = false
        val pageboxIterator = sidebarGroups.iterator()
        // Takes the first pagebox whose page index has been reached and that is shown inline and
        // either has items or is an education module.
        while (chosenPagebox == null && pageboxIterator.hasNext()) {
            val pagebox = pageboxIterator.next()
            val pageboxHints = pagebox.pageboxHints
            if (pageboxHints != null && pageboxHints.pageIndex <= currentPageNumber && pagebox.showInline) {
                insertPageboxInline = SidebarGroup.RenderHints.EDU_MODULES.contains(pageboxHints.type)
                if (pagebox.hasItems() || insertPageboxInline) {
                    chosenPagebox = pagebox
                }
            }
        }
        // Inline education modules replace the whole page instead of being scored alongside items.
        if (chosenPagebox != null && insertPageboxInline) {
            // use the pagebox for this page
            best = Group(section, chosenPagebox)
        } else {
            // The tablet list looks back five pages and the phone list four; each entry is the
            // penalty for sharing a type with the page that many pages back.
            val penalties = if (FlipboardManager.instance.isTablet) {
                intArrayOf(500, 100, 120, 400, 10)
            } else {
                intArrayOf(50, 15, 5, 5)
            }
            for (template in templates) {
                if (template.numberOfItems <= items.size) {
                    // If a template is over used, exclude it from consideration
                    if (template.maxFrequency > 0) {
                        // Minimum gap, in pages, the template must keep between uses, capped at
                        // the pages already built; with maxFrequency 0.25 the gap is ceil(4) = 4
                        // once there are at least five groups.
                        val interval = Math.min(ceil((1f / template.maxFrequency).toDouble()).toInt(), groups.size - 1)
                        val windowStart = groups.size - interval
                        // Walks back from the newest group to just after windowStart, so with five
                        // groups and an interval of 4 it checks groups 4, 3 and 2; with one group
                        // the range is empty and nothing is excluded.
                        val priorAppearances = (groups.size - 1 downTo windowStart + 1).map { groups[it] }
                        // Compares by identity, so only the same template instance counts as a
                        // prior appearance.
                        val templateOverUsed = priorAppearances.any { it.template === template } // does template exist in the "window of overuse"?
                        if (templateOverUsed) {
                            log.debug("Can't try " + template.name + ", it was excluded because it was overused")
                            continue
                        }
                    }
                    var candidate = Group(section, template, items, chosenPagebox, portrait, viewportWidth, viewportHeight, allowDuplicates)
                    log.debug("Trying " + template.name + " with " + items.size + " items left. Initial score is " + candidate.score)
                    // Adjust score relative to the groups we've already chosen
                    var counter = groups.size
                    for (i in groups.indices.reversed()) {
                        val group = groups[i]
                        counter--
                        val historyLength = groups.size - counter
                        // historyLength is 1 for the newest group and grows going back; the loop
                        // stops once it reaches the number of penalties, so the oldest penalty
                        // entry is never applied.
                        if (historyLength == penalties.size) {
                            // Only look back as far as there are penalties
                            break
                        }
                        for (chosenType in template.types) {
                            for (priorType in group.template.types) {
                                if (chosenType == priorType) {
                                    // Penalty for using the same type n pages ago
                                    val penalty = penalties[historyLength - 1] / template.types.size
                                    candidate.score = candidate.score - penalty
                                }
                            }
                        }

                    }
                    // Each level scores one page further ahead by recursing with lookAhead - 1;
                    // buildGroup passes 1, so every candidate is scored with at most one following
                    // page.
                    if (lookAhead > 0) {
                        log.debug("Score for " + template.name + " without looking ahead: " + candidate.score)
                        // The look-ahead works on copies of the items, groups and pageboxes so the
                        // caller's lists are left untouched while candidates are tried.
                        val nextItems = ArrayList(items)
                        nextItems.removeAll(candidate.items)

                        // Look ahead to one more page to determine a score for this template/page
                        val nextGroups = ArrayList<Group>(groups.size + 1)
                        nextGroups.addAll(groups)
                        nextGroups.add(candidate)

                        val nextPageboxes = ArrayList(sidebarGroups)
                        if (candidate.pagebox != null) {
                            nextPageboxes.remove(candidate.pagebox)
                        }

                        log.debug("Looking ahead " + lookAhead + " pages")
                        val nextPage = chooseGroup(section, nextItems, nextGroups, nextPageboxes, viewportWidth, viewportHeight, portrait, lookAhead - 1, allowDuplicates)
                        if (nextPage != null) {
                            // Adjust score of candidate based on what we expect to come next
                            candidate.score = candidate.score + nextPage.score
                            log.debug("Score for " + template.name + " after looking ahead: " + candidate.score)
                        } else {
                            log.debug("Nothing to look ahead to for " + template.name)
                        }
                    }
                    // Ties keep the earlier template, so the order of availableTemplates3 breaks
                    // equal scores.
                    if (best == null || best.score < candidate.score) {
                        best = candidate
                    }
                } else {
                    log.debug("Can't try " + template.name + ", not enough items")
                }
            }
        }
        // This removal changes the caller's list, so a pagebox picked here is not offered to later
        // pages.
        if (chosenPagebox != null) {
            // Since this pagebox has been used, don't use it again
            sidebarGroups.remove(chosenPagebox)
        }
        return best
    }

    /**
     * Get all templates permitted for display.
     * Templates are filtered out if they may not be the first page in the section
     *
     * @param groupsSoFar Current list of page groups in section
     * @return List of [SectionPageTemplate] permitted for this section
     */
    private fun allowedTemplates(section: Section, groupsSoFar: List<Group>): List<SectionPageTemplate> {
        // Both services get the same template rules as each other.
        val nyTimes = section.contentService2 == "nytimes" || section.contentService2 == "ft"
        val nyTimesTablet = nyTimes && FlipboardManager.instance.isTablet

        // Leave out templates not allowed as the first page, and the default template for these services on tablets
        val templates = FlipboardManager.instance.availableTemplates
                .filter { !(groupsSoFar.isEmpty() && !it.isAllowedAsFirstPage(nyTimes)) }
                .filter { !(nyTimesTablet && it === defaultTemplate) }
        return templates
    }

    /** Creates an empty group indicating to the section that we're waiting on items. */
    fun loadingGroup(): Group {
        return Group(Group.Type.LOADING)
    }

    /** Creates an empty group indicating to the section that there are no items found. */
    fun noContentGroup(): Group {
        return Group(Group.Type.NO_CONTENT)
    }

    /** Creates a group from an AdHolder */
    @JvmStatic
    fun adGroup(section: Section, ad: FLAdManager.PlacedAd): Group {
        val imageItem = FeedItem().apply {
            type = "image"
            service = section.serviceName
        }
        return Group(section, defaultTemplate, imageItem, ad)
    }

    /** Creates a group from a FeedItem */
    @JvmStatic
    fun itemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, defaultTemplate, adItem, Group.Type.REGULAR)
    }

    /**
     * Create a group for the 'follow discovery' view.
     */
    @JvmStatic
    fun followDiscoveryGroup(section: Section): Group {
        val fakeItem = FeedItem().apply {
            type = "follow_discovery"
        }
        return Group(section, defaultTemplate, fakeItem, Group.Type.REGULAR)
    }

    /**
     * Resolved lazily on first access from the action bar height dimension.
     */
    private val toolbarHeight: Int by ViewBindings.lazyDimen(FlipboardManager.instance.resources, Resources2.Dimen.action_bar_height)
}
