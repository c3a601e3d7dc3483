/*
 * Builds a notification list screen from an inflated layout, with a swipe-to-refresh container, a
 * list, and an empty state that holds a find-people button. No data is loaded here. A pull gesture
 * only calls the onRefresh callback given to the constructor. Callers push rows in through
 * setItems and turn the spinner on or off through setRefreshing. Tapping a row either opens the
 * shared-with-you magazine, or opens comments or a section link, depending on the row type.
 */
package flipboard.gui.notifications

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper

class SharedWithYouView(private val activity: FlipboardActivity,
                        parent: ViewGroup?,
                        onRefresh: () -> Unit)
    : AdapterView.OnItemClickListener {

    /**
     * The layout is inflated without being attached to the parent, so the caller must add this
     * view to the hierarchy itself.
     */
    val rootView: View

    private val listView: ListView
    private val adapter: NotificationsAdapter
    private val refreshLayout: SwipeRefreshLayout
    private val section: Section

    init {
        val inflater = activity.layoutInflater
        rootView = inflater.inflate(R.layout.notifications_shared_with_you_fragment_layout, parent, false)
        listView = rootView.findViewById(R.id.notifications_list)

        adapter = NotificationsAdapter(activity)
        // The section is read once here, and every comments screen opened from this view uses it
        // as its context.
        section = FlipboardManager.instance.user.flipboardSection

        refreshLayout = rootView.findViewById(R.id.swipe_container)

        val emptyView = rootView.findViewById<View>(R.id.empty_view)
        rootView.findViewById<View>(R.id.find_friends_button)
                .setOnClickListener { _ -> NavigationHelper.openFindPeople(activity, FlipboardManager.instance.user.uid, "notification") }

        refreshLayout.isEnabled = true
        // Wraps the callback so a plain Kotlin function can serve as the layout's refresh
        // listener.
        refreshLayout.setOnRefreshListener(SwipeRefreshListener(onRefresh))
        refreshLayout.setColorSchemeResources(R.color.brand_red)

        listView.adapter = adapter
        listView.onItemClickListener = this
        // The list shows this view only while the adapter has no rows, so the find-people button
        // appears only when the list is empty.
        listView.emptyView = emptyView
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    fun setItems(sharedWithYouItems: List<NotificationRow>) {
        adapter.setItems(sharedWithYouItems)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val row = adapter.getNotificationAt(position)
        val user = FlipboardManager.instance.user
        // row type 3: the shared-with-you magazine entry
        if (row.rowType == 3) {
            var sharedWithYouMagazine = user.findSection("auth/flipboard/curator/magazine/sharedwithyou")
            if (sharedWithYouMagazine == null) {
                // section item may not be added by default
                sharedWithYouMagazine = Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false)
                user.addPendingSection(sharedWithYouMagazine)
            }
            // This runs whether the section was found or newly created.
            sharedWithYouMagazine.isInteractive = false
            SectionLauncher.forSection(sharedWithYouMagazine).openSection(activity, "notification_list")
        } else if (row.rowType == 0) {
            // row type 0: a regular notification item
            val feedItem = row.feedItem

            // The read timestamp moves forward before any navigation check, so it is updated even
            // if no screen opens afterwards.
            adapter.updateNewestReadTimestamp(feedItem.dateCreated)

            val notificationType = feedItem.notificationType
            val referredByItems = feedItem.referredByItems
            // Follow notifications, and items with no referring items, fall through to the section
            // link branch; otherwise only the first referring item is opened.
            if (notificationType != NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName && referredByItems != null && !referredByItems.isEmpty()) {
                // If the activity is not visible, the click does nothing beyond the timestamp
                // update above.
                if (!activity.isVisible) {
                    return
                }

                NavigationHelper.openComments(activity, section, referredByItems[0],
                        "notification_list", false, true, feedItem.authorDisplayName)
            } else {
                val sectionLinks = feedItem.sectionLinks
                if (sectionLinks != null) {
                    // Only the first link is opened, and a null or empty list opens nothing.
                    val link = sectionLinks.firstOrNull()
                    if (link != null) {
                        SectionLauncher.forSectionLink(link).openSection(activity, "notification_list")
                    }
                }
            }
        }
    }

    fun logEnterEvent() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit()
    }

    fun setRefreshing(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }
}
