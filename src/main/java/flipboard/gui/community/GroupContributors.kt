/*
 * Builds the contributors panel for a community group section: it inflates its own layout, sets
 * the title, and writes a description made of a contributor count plus the section's author
 * description. It then fills a pager adapter with two paged lists, members and experts. Each list
 * keeps its own in-flight flag and next-page key. The first page of each list is requested at
 * construction. Later pages are requested only when the adapter reports that a list's bottom was
 * reached and a page key is stored. Nothing loads when the section has no join target.
 */
package flipboard.gui.community

import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindTo
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributors(private val activity: FlipboardActivity, private val section: Section) {

    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null)
    private val titleView: TextView = contentView.findViewById<TextView>(R.id.community_group_contributors_title)
    private val descriptionView: TextView = contentView.findViewById<TextView>(R.id.community_group_contributors_description)
    private val tabLayout: TabLayout = contentView.findViewById<TabLayout>(R.id.community_group_contributors_tab)
    private val viewPager: GroupMemberViewPager = contentView.findViewById<GroupMemberViewPager>(R.id.community_group_contributors_view_pager)

    private val adapter = ContributorsPagerAdapter(activity)
    /**
     * Each flag lets only one request per list run at a time: compareAndSet wins only when no load
     * is running. The flag is cleared in doOnUnsubscribe, so a later bottom-reached call can fetch
     * again.
     */
    private val contributorsLoading = AtomicBoolean(false)
    private val expertsLoading = AtomicBoolean(false)

    /**
     * Null until a response arrives. After a response it holds that response's page key, and a
     * null key stops the bottom-reached callbacks from fetching more.
     */
    private var contributorsPageKey: String? = null
    private var expertsPageKey: String? = null

    init {
        viewPager.disableSwipe = FlipboardManager.instance.isTablet

        titleView.text = section.displayTitle

        section.sidebarGroupsObservable.observeOnComputation()
                .map {
                    // keep magazine groups that are rendered in the sidebar
                    it.filter {
                        it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null
                    }
                }
                .observeOnMain()
                .doOnNext { sidebarGroups: List<SidebarGroupAlias> ->
                    val group = sidebarGroups.firstOrNull { it.metrics != null }
                    // Picks the first filtered group with non-null metrics and reads its
                    // "contributors" metric, or 0 when the group, metric or value is missing. With
                    // raw 12, the text is the formatted plural string, the separator, then the
                    // author description; with 0, only the author description.
                    val contributors  = group?.metrics?.find { it.type == "contributors" }?.raw ?: 0
                    val builder = StringBuilder()
                    if (contributors > 0) {
                        val formated = Format.format(activity.resources.getString(R.string.manage_people_magazine_members_plural_format), contributors)
                        val sep = activity.resources.getString(R.string.attribution_inline_activity_separator)
                        builder.append(formated).append(sep)
                    }
                    descriptionView.text = builder.append(section.meta2.authorDescription)
                }
                .subscribe()

        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        // Inside apply, this is the join target string. Both page keys are still null here, so
        // these calls fetch the first pages.
        section.meta2.joinTarget?.apply {
            loadContributors(this, contributorsPageKey)
            loadExperts(this, expertsPageKey)

            // The callbacks read the stored key when they fire, not now. Before the first
            // response, or after a response with no page key, they do nothing.
            adapter.setOnMembersBottomReached { contributorsPageKey?.let { loadContributors(this, it) } }
            adapter.setOnExpertsBottomReached { expertsPageKey?.let { loadExperts(this, it) } }
        }
    }

    private fun loadContributors(joinTarget: String, pageKey: String?) {
        if (contributorsLoading.compareAndSet(false, true)) {
            // Requests 50 members per page. A null pageKey asks for the first page.
            FlipboardManager.instance.flapClient.client.getCommunityGroupMembers(joinTarget, 50, pageKey)
                    .subscribeOnIo()
                    .bindTo(contentView)
                    .observeOnMain()
                    .doOnNext { response: ContributorsResponse ->
                        adapter.setMembers(response.contributors)
                        // Stores the key for the next bottom-reached request. This runs on the
                        // main thread, where the callbacks that read it also run.
                        contributorsPageKey = response.pageKey
                    }
                    .doOnUnsubscribe { -> contributorsLoading.set(false) }
                    .subscribe(EmptySubscriber())
        }
    }

    private fun loadExperts(joinTarget: String, pageKey: String?) {
        if (expertsLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.client.getCommunityGroupExperts(joinTarget, 50, pageKey)
                    .subscribeOnIo()
                    .bindTo(contentView)
                    .observeOnMain()
                    .doOnNext { response: ContributorsResponse ->
                        adapter.setExperts(response.contributors)
                        expertsPageKey = response.pageKey
                    }
                    .doOnUnsubscribe { -> expertsLoading.set(false) }
                    .subscribe(EmptySubscriber())
        }
    }
}

private typealias SidebarGroupAlias = flipboard.model.SidebarGroup
