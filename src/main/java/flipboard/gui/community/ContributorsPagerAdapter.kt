/*
 * Backs a two-page pager in which page 0 lists all members and page 1 lists experts, each a
 * vertical RecyclerView built once at construction with its own ContributorListAdapter.
 * Contributor data and bottom-reached callbacks are forwarded to the matching list adapter, so
 * callers can feed a page before or after the pager shows it. Each page's view doubles as its key
 * object, which is why isViewFromObject compares by identity.
 */
package flipboard.gui.community

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.resources.Resources2
import flipboard.util.ActivityBinder

/**
 * Adapter for contributor list views.
 */

internal class ContributorsPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {

    companion object

    private val membersAdapter = ContributorListAdapter(activity, "members")
    private val expertsAdapter = ContributorListAdapter(activity, "experts")

    private val membersView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActivityBinder.getActivity(this), LinearLayoutManager.VERTICAL, false)
        adapter = membersAdapter
    }

    private val expertsView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ActivityBinder.getActivity(this), LinearLayoutManager.VERTICAL, false)
        adapter = expertsAdapter
    }

    /**
     * Appends to the members list; a second call adds more rows instead of replacing the first
     * ones.
     */
    fun setMembers(members: List<Commentary>) {
        membersAdapter.addContributors(members)
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.addContributors(experts)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        membersAdapter.setOnBottomReachedListener(onMembersBottomReached)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setOnBottomReachedListener(onExpertsBottomReached)
    }

    /**
     * Any position other than 0 is titled as experts, matching the view chosen in instantiateItem.
     */
    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> activity.resources.getString(Resources2.StringRes.community_group_all_members)
        else -> activity.resources.getString(Resources2.StringRes.community_group_experts)
    }

    override fun getCount() = 2

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same prebuilt view is returned each time, so a page removed in destroyItem and added
        // back keeps its rows, adapter and listeners.
        val view = if (position == 0) membersView else expertsView
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
