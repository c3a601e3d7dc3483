/*
 * Shows the recent-notifications page: a swipe-to-refresh ListView over NotificationsAdapter, with
 * an empty view that offers a find-people button. Tapping a content row records its date as
 * newest-read, then opens a section, a URL, an item or comments depending on type, links and
 * referred items. showItems and onResume each set one of two flags, and notifyIfReady calls
 * NotificationHelper.cancelAll2 only once both are set.
 */
package flipboard.gui.notifications

import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.toValidItem
import flipboard.notifications.NotificationHelper
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.NavigationHelper

class NotificationsListView(
        private val activity: FlipboardActivity, group: ViewGroup?, onRefresh: () -> Unit
) : AdapterView.OnItemClickListener {

    /**
     * Inflated without attaching; NotificationsPagerAdapter adds the view to the pager in
     * instantiateItem and passes a null group.
     */
    private val rootView: View = activity.layoutInflater.inflate(R.layout.notifications_fragment_layout, group, false)
    private val listView: ListView = rootView.findViewById(R.id.notifications_list) as ListView
    private val adapter: NotificationsAdapter = NotificationsAdapter(activity)
    private val swipeRefresh: SwipeRefreshLayout = rootView.findViewById(R.id.swipe_container) as SwipeRefreshLayout
    private val section: Section? = FlipboardManager.instance.user.flipboardSection
    /**
     * Set by onResume and never cleared here; sectionLoaded is overwritten on every showItems
     * call.
     */
    private var resumed: Boolean = false
    private var sectionLoaded: Boolean = false

    init {
        val emptyView = rootView.findViewById<View>(R.id.empty_view)
        rootView.findViewById<View>(R.id.find_friends_button).setOnClickListener {
            NavigationHelper.openFindPeople(activity, FlipboardManager.instance.user.uid, "notification")
        }
        swipeRefresh.isEnabled = true
        // Pull-to-refresh runs onRefresh, which is NotificationSubTabsView.tryFetchNotifications
        // when created by the pager adapter.
        swipeRefresh.setOnRefreshListener(RefreshListener(onRefresh))
        swipeRefresh.setColorSchemeResources(R.color.brand_red)
        listView.adapter = adapter
        listView.onItemClickListener = this
        // Placeholder and spinner rows count as adapter rows, so the empty view stays hidden while
        // they are shown.
        listView.emptyView = emptyView
    }

    fun getView() = rootView

    /**
     * loaded is true only after a fetch ended with items. Any other repopulation resets it to
     * false.
     */
    fun showItems(notificationItems: List<NotificationRow>, loaded: Boolean) {
        adapter.setItems(notificationItems)
        sectionLoaded = loaded
        notifyIfReady()
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val notification = adapter.getNotificationAt(position)
        if (notification.rowType != 0) {
            // No action for placeholder or spinner or footer rows
            return
        }
        // Content rows are expected to carry a feedItem; the !! throws if one does not.
        adapter.updateNewestReadTimestamp(notification.feedItem!!.dateCreated)
        val notificationItem = notification.feedItem!!
        val notificationType = notificationItem.notificationType

        // Follow notifications, and any without referred items, open the first section link or
        // else the action URL. If neither is set, nothing happens.
        if (notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName
                || !notificationItem.hasReferredByItems()) {
            val sectionLinks = notificationItem.sectionLinks
            if (sectionLinks != null && sectionLinks.isNotEmpty()) {
                notificationItem.sectionLinks?.firstOrNull()?.let {
                    SectionLauncher.forSectionLink(it).openSection(activity, "notification_list")
                }
            } else if (notificationItem.actionURL != null) {
                // Parse or handling failures are reported with the URL as context and not
                // rethrown, so the tap just does nothing.
                try {
                    val uri = Uri.parse(notificationItem.actionURL)
                    FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null)
                } catch (e: Exception) {
                    CrashReporter.reportException(e, notificationItem.actionURL)
                }
            }
        } else {
            // Past the first branch the type is not follow and referred items exist. Nothing
            // happens if the activity is not visible.
            if (!activity.isVisible) {
                return
            }

            // A magazine link takes precedence over a community link.
            var sectionLink = notificationItem.magazineSectionLink
            if (sectionLink == null) {
                sectionLink = notificationItem.communitySectionLink
            }
            if ((notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName) && sectionLink != null && notificationItem.hasReferredByItems()) {
                val link = sectionLink
                SectionLauncher.forSectionLink(link).openSection(activity, "notification_list")

                // Ungrouped add notifications also open the first referred item inside the linked
                // section, posted with a delay of 500 after the section opens. Grouped ones only
                // open the section.
                if (notificationItem.grouped != true) {
                    val linkedSection = FlipboardManager.instance.user.getOrAddSectionForLink(link)
                    val referredItem = notificationItem.referredByItems?.get(0)?.let { it.toValidItem() }
                    referredItem?.let {
                        FlipboardManager.instance.postDelayed(500) {
                            SectionItemOpener.openItemFromFeed(
                                    referredItem, linkedSection!!, 0, activity,
                                    false, null, "notification_list"
                            )
                        }
                    }
                }
            } else if ((notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName
                            || notificationType == NotificationsAdapter.NotificationType.TYPE_ACCEPTED_YOUR_INVITE.typeName) && sectionLink != null) {
                SectionLauncher.forSectionLink(sectionLink).openSection(activity, "notification_list", 1)
            } else {
                // Any remaining case opens comments on the first referred item, passing the
                // author's display name.
                NavigationHelper.openComments(activity, section, notificationItem.referredByItems?.get(0), "notification_list", false,
                        true, notificationItem.authorDisplayName)
            }
        }
    }

    /**
     * Called by the pager adapter each time the recent tab becomes selected while active, so the
     * enter usage event is logged per selection.
     */
    fun onResume() {
        resumed = true
        notifyIfReady()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "notification_recent").submit()
    }

    /**
     * Called when the pager is deactivated: the date of the section's first item becomes the
     * newest-read timestamp.
     */
    fun updateLatestDate() {
        section?.items?.firstOrNull()?.let {
            adapter.updateNewestReadTimestamp(it.dateCreated)
        }
    }

    private fun notifyIfReady() {
        if (resumed && sectionLoaded) {
            NotificationHelper.cancelAll2(activity)
        }
    }

    private class RefreshListener(val callback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            callback()
        }
    }
}
