/*
 * Drives a six-page search pager, with one RecyclerView page per category plus a top page at
 * position 0. Callers fill sections by page index; instantiateItem reuses a pooled RecyclerView or
 * builds one wired to the callbacks, loads that page's list and records its adapter, and
 * destroyItem undoes this. A page reads sections only when it is instantiated, so later changes to
 * a live page go through adapterAt. tabForCategory and categoryAt translate between category
 * strings and page indexes 1 to 5.
 */
package flipboard.gui.search

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.resources.Resources2
import flipboard.toolbox.RecycleBin

internal class SearchPagerAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit) : PagerAdapter() {
    /**
     * Indexed by page position, so its size of 6 must match getCount.
     */
    val sections = MutableList(6, { listOf<SearchListItem>() })

    private var viewPool = RecycleBin<Class<*>>(1, 3)
    /**
     * Holds adapters only for pages that are currently attached.
     */
    private val adaptersByPage = HashMap<Int, SearchResultAdapter>()

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return 6
    }

    /**
     * A pooled view keeps its earlier adapter, hence the cast; scrolling to 0 clears the scroll
     * offset left from the page it last showed.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var recycleView = viewPool.removeFromBin(RecyclerView::class.java, RecyclerView::class.java)
        if (recycleView == null) {
            recycleView = RecyclerView(activity)
            recycleView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            recycleView.adapter = SearchResultAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial, onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList)
        }

        val adapter = recycleView.adapter as SearchResultAdapter
        adapter.setItems(sections[position])
        recycleView.scrollToPosition(0)

        adaptersByPage[position] = adapter
        container.addView(recycleView)
        return recycleView
    }

    /**
     * Position 0 and any index outside 1 to 5 get the top tab title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        val stringRes = when (position) {
            1 -> Resources2.StringRes.articles
            2 -> Resources2.StringRes.search_topics_tab
            3 -> Resources2.StringRes.search_magazines_tab
            4 -> Resources2.StringRes.search_people_tab
            5 -> Resources2.StringRes.search_social_tab
            else -> Resources2.StringRes.search_top_tab
        }
        return activity.resources.getString(stringRes).toUpperCase()
    }

    /**
     * The page object is the RecyclerView itself, so it goes back to the pool still holding its
     * adapter.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        adaptersByPage.remove(position)
        viewPool.addToBin(RecyclerView::class.java, `object`)
        container.removeView(`object` as View)
    }

    /**
     * Inverse of categoryAt: "magazine" gives 3 and categoryAt(3) gives "magazine"; unknown
     * strings give -1, and no string gives the top page 0.
     */
    fun tabForCategory(category: String): Int {
        return when (category) {
            "story" -> 1
            "topic" -> 2
            "magazine" -> 3
            "profile" -> 4
            "social" -> 5
            else -> {
                -1
            }
        }
    }

    /**
     * Null when that page is not attached.
     */
    fun adapterAt(position: Int): SearchResultAdapter? {
        return adaptersByPage[position]
    }

    fun categoryAt(position: Int): String? {
        return when (position) {
            1 -> "story"
            2 -> "topic"
            3 -> "magazine"
            4 -> "profile"
            5 -> "social"
            else -> {
                null
            }
        }
    }

    companion object
}
