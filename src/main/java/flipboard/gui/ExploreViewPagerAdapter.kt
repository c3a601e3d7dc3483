/*
 * A ViewPager adapter for the explore tabs. setSections turns a list of ConfigFolder groups into
 * one list of drawer items and one title per tab. Each page shows its list in a ListView through a
 * new ContentDrawerAdapter. Page views are pooled in a RecycleBin and tagged with an
 * ExploreTabViewHolder, and the holder keeps the exact list object so getItemPosition can match
 * pages to sections by identity. The adapter of page 0 is remembered so startAutoScroll and
 * stopAutoScroll can drive its carousel.
 */
package flipboard.gui

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import flipboard.resources.R
import flipboard.toolbox.RecycleBin
import flipboard.toolbox.isNotEmpty

class ExploreViewPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * The index of each list is the page position, and titles runs in parallel with this list.
     */
    private var sections: List<List<ContentDrawerListItem>> = listOf()
    private var titles: List<String> = listOf()
    /**
     * Holds detached page views from destroyItem for reuse by instantiateItem.
     */
    private val viewPool: RecycleBin<Any> = RecycleBin(1, 3)

    private var currentAdapter: ContentDrawerAdapter? = null

    override fun getPageTitle(position: Int): CharSequence = getUpperTitle(position)

    override fun getCount() = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A null result means no pooled view was available, so a new one is inflated and tagged
        // with a holder.
        var view = viewPool.removeFromBin(ExploreTabViewHolder::class, View::class.java)
        val holder: ExploreTabViewHolder
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, container, false)
            holder = ExploreTabViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ExploreTabViewHolder
        }
        // A new adapter is created for every instantiation, even when the ListView is reused.
        val adapter = ContentDrawerAdapter(activity, null)
        holder.listView.adapter = adapter

        // only the first page's adapter is tracked, for carousel auto-scroll
        if (position == 0) {
            currentAdapter = adapter
        }

        val targetItems = sections[position]
        // The holder keeps the exact list object, not a copy, because getItemPosition compares
        // with === against sections.
        holder.items = targetItems
        adapter.setItems(targetItems)

        container.addView(view)
        return view
    }

    /**
     * Folders are handled as follows: spotlight folders put a CarouselCard at the front of the
     * shared sectionItems list, "new" folders register that same list as a tab and then append to
     * it, "simplifiedui" folders are skipped, and every other folder with sections becomes its own
     * tab. Folders [exploreSpotlight, new, sports] give two tabs: [carousel, header with switcher,
     * items…] under the "new" folder's title, and then sports.
     */
    fun setSections(configContentGuideGroups: List<ConfigFolder>) {
        val newSections: ArrayList<List<ContentDrawerListItem>> = arrayListOf()
        val newTitles: ArrayList<String> = arrayListOf()
        val sectionItems: ArrayList<ContentDrawerListItem> = arrayListOf()

        for (group in configContentGuideGroups) {
            if (group.isGroup("exploreSpotlight")) {
                if (group.sections != null) {
                    // Only sections that have a brick are shown in the carousel.
                    val spotlightItems = group.sections.filter { section -> section.brick != null }
                    if (spotlightItems.isNotEmpty()) {
                        val carouselCard = CarouselCard()
                        carouselCard.sections = spotlightItems
                        sectionItems.add(0, carouselCard)
                    }
                }
            } else if (group.isGroup("new")) {
                val title = group.title

                // The list is added before it is filled. Because sectionItems is one shared
                // object, later additions, including a carousel inserted at index 0, still appear
                // in this tab.
                newSections.add(sectionItems)
                newTitles.add(title)

                val guideSwitch = GuideSwitch()
                sectionItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(guideSwitch))
                sectionItems.addAll(buildSectionItems(group.sections))
            } else if (!group.isGroup("simplifiedui")) {
                if (group.sections.isNotEmpty()) {
                    // A folder with no title gets "..." as its tab title.
                    val title = if (group.title.isNullOrEmpty()) "..." else group.title
                    newTitles.add(title)

                    newSections.add(buildSectionItems(group.sections))
                }
            }
        }

        titles = newTitles
        sections = newSections

        // After this, ViewPager asks getItemPosition about each existing page to decide which
        // pages to keep.
        notifyDataSetChanged()
    }

    /**
     * Groups sections by subhead in first-seen order and then emits: sections with an empty
     * subhead that have bricks, grouped into rows; then "Sections" and then "Publishers" under
     * uppercase headers; then the remaining subheads, including null, in first-seen order.
     * Subheads [null, "Music", "", "Sections"] give bricks, SECTIONS, the null group without a
     * header, and then MUSIC.
     */
    private fun buildSectionItems(configSections: List<ConfigSection>): ArrayList<ContentDrawerListItem> {
        val results: ArrayList<ContentDrawerListItem> = arrayListOf()
        val sorted = linkedMapOf<String?, ArrayList<ConfigSection>>()
        configSections.forEach { section ->
            var entry = sorted[section.subhead]
            if (entry == null) {
                entry = arrayListOf()
                sorted[section.subhead] = entry
            }
            entry.add(section)
        }

        // always put sectionItems with empty subhead first
        var entry = sorted.remove("")
        if (entry != null) {
            val bricks = entry!!.filter { section -> section.brick != null }
            if (bricks.isNotEmpty()) {
                // The copy is mutable because groupBricks casts its argument to a
                // MutableCollection to remove the sections it absorbs.
                results.addAll(groupBricks(bricks.toMutableList()))
            }
        }

        // Shares the outer entry variable. A header is added only if at least one section under
        // that label has a remoteid.
        fun addSectionsWithLabel(label: String) {
            entry = sorted.remove(label)
            if (entry != null) {
                val remoteIdSections = entry!!.filter { it.remoteid != null }
                if (remoteIdSections.isNotEmpty()) {
                    results.add(ContentDrawerListItemHeader(label.toUpperCase(), null as String?))
                    results.addAll(remoteIdSections)
                }
            }
        }

        // these always come next, before the other subheads
        addSectionsWithLabel("Sections")
        addSectionsWithLabel("Publishers")

        // add sectionItems with sub headers
        for ((subhead, subList) in sorted.entries) {
            val remoteIdSections = subList.filter { entry -> entry.remoteid != null }
            if (remoteIdSections.isNotEmpty()) {
                // A null or empty subhead adds its sections without a header.
                if (subhead.isNullOrEmpty().not()) {
                    results.add(ContentDrawerListItemHeader(subhead!!.toUpperCase(), null as String?))
                }
                results.addAll(remoteIdSections)
            }
        }

        return results
    }

    fun getUpperTitle(position: Int) = titles[position].toUpperCase()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)

        val holder = view.tag as ExploreTabViewHolder
        holder.items = null

        viewPool.addToBin(ExploreTabViewHolder::class, obj)

        // Cleared only when the destroyed page holds the tracked first-page adapter.
        if (holder.listView.adapter === currentAdapter) {
            currentAdapter = null
        }
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * Returns the index of the section list that is the same object as the page's items, and
     * POSITION_NONE otherwise. setSections always builds new list objects, so after it runs every
     * existing page gets POSITION_NONE and is re-instantiated.
     */
    override fun getItemPosition(obj: Any): Int {
        val tabListView = (obj as View)
        val holder = tabListView.tag as ExploreTabViewHolder
        val items = holder.items

        var index = 0
        sections.forEach { itemList ->
            if (itemList === items) {
                return index
            }
            index++
        }

        return PagerAdapter.POSITION_NONE
    }

    /**
     * Does nothing if page 0 is not instantiated or its adapter has no carouselView.
     */
    fun startAutoScroll() = currentAdapter?.carouselView?.startAutoScroll(2000)

    fun stopAutoScroll() = currentAdapter?.carouselView?.stopAutoScroll()

    companion object {
        // after calling groupBricks
        // all sub bricks are removed from items
        private fun <T : ContentDrawerListItem> groupBricks(items: List<T>): List<T> {
            val removedList = arrayListOf<ContentDrawerListItem>()
            var currSubhead: String? = null
            var i = 0
            while (i < items.size) {
                val item = items[i]

                val hasNext = i + 1 < items.size
                val nextItem = if (hasNext) items[i + 1] else null

                // item type 4: a section
                if (item.itemType == 4) {
                    val section = item as ConfigSection
                    if (section.brick != null) {
                        if (section.brick.perRow == 2) {
                            val dualBrick = DualBrick()
                            dualBrick.brick = section.brick

                            if (nextItem?.itemType == 4) {
                                val nextSection = nextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 2) {
                                    dualBrick.childBrick = nextSection.brick
                                    dualBrick.childBrick.section = nextSection
                                    removedList.add(nextItem)
                                    i += 1
                                }
                            }

                            section.brick = dualBrick
                        } else if (section.brick.perRow == 3) {
                            val tripeBrick = TripleBrick()
                            tripeBrick.brick = section.brick

                            if (nextItem?.itemType == 4) {
                                val nextSection = nextItem as ConfigSection
                                if (nextSection.brick != null && nextSection.brick.perRow == 3) {
                                    tripeBrick.secondColumn = nextSection.brick
                                    tripeBrick.secondColumn.section = nextSection
                                    removedList.add(nextItem)
                                    i += 1
                                }
                            }

                            val hasMoreItem = i + 1 < items.size
                            val moreItem = if (hasMoreItem) items[i + 1] else null
                            if (moreItem?.itemType == 4) {
                                val moreSection = moreItem as ConfigSection
                                if (moreSection.brick != null && moreSection.brick.perRow == 3) {
                                    tripeBrick.thirdColumn = moreSection.brick
                                    tripeBrick.thirdColumn.section = moreSection
                                    removedList.add(moreItem)
                                    i += 1
                                }
                            }

                            section.brick = tripeBrick
                        }
                    }
                    // Within a run of equal subheads, only the first section keeps its subhead and
                    // the others are set to null. Absorbed sections are skipped here.
                    if (currSubhead != null && currSubhead == section.subhead) {
                        section.subhead = null
                    } else {
                        currSubhead = section.subhead
                    }
                }

                // item type 3: a folder with children
                if (item.itemType == 3 && item.children != null) {
                    // The return value is ignored, and the children list is changed in place
                    // through the same mutable cast.
                    groupBricks(item.children)
                }

                i++
            }
            (items as MutableCollection<ContentDrawerListItem>).removeAll(removedList)
            return items
        }
    }

    private class ExploreTabViewHolder internal constructor(itemView: View) {
        /**
         * Set while the page is attached and set to null by destroyItem. getItemPosition matches
         * it against sections by identity.
         */
        var items: List<ContentDrawerListItem>? = null
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
    }
}
