/*
 * Builds the notifications floater: a two-tab pager (recent and shared-with-you) filled from the
 * user's flipboard section. Events on that section are filtered to fetch start, end and error,
 * then handled on the main thread. They switch the pages' refresh indicators and rebuild both tab
 * lists through populateSection. setCaption, called when the floater is shown, activates the
 * adapter and starts a fetch; onDismiss deactivates it.
 */
package flipboard.gui.notifications

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FloaterContent
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.service.ConfigAccessor
import flipboard.service.FeedUpdater
import flipboard.io.SectionDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.util.ActivityBinder
import flipboard.util.NavigationHelper
import rx.functions.Action1
import rx.functions.Func1

/** Container for the notification sub-tabs. */
class NotificationSubTabsView(
        private val activity: FlipboardActivity,
        showTitle: Boolean, selectSharedTab: Boolean
) : FloaterContent {

    /**
     * tryFetchNotifications is passed to both pages as their pull-to-refresh callback, so swiping
     * either list refetches the whole section.
     */
    private val pagerAdapter = NotificationsPagerAdapter(activity, this::tryFetchNotifications)
    private val container: FrameLayout = FrameLayout(activity)
    /**
     * Read once at construction; when null, no events are subscribed and fetching and populating
     * do nothing.
     */
    private val section: Section? = FlipboardManager.instance.user.flipboardSection

    init {
        val contentView = activity.layoutInflater.inflate(R.layout.notifications_sub_tabs, container, false)
        val pager = contentView.findViewById(R.id.notification_sub_tab_pager) as ViewPager
        val slidingTabs = contentView.findViewById(R.id.notification_sub_sliding_tabs) as SlidingTabLayout
        val titleView = contentView.findViewById<View>(R.id.notification_sub_tab_title)
        pager.adapter = pagerAdapter
        if (!showTitle) {
            titleView.visibility = View.GONE
        }
        slidingTabs.setViewPager(1, pager, pagerAdapter)
        slidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(activity, R.color.brand_red))
        contentView.findViewById<View>(R.id.notification_sub_tab_settings).setOnClickListener {
            NavigationHelper.openSettings(activity, 1)
        }
        contentView.findViewById<View>(R.id.notification_refresh_button).setOnClickListener {
            tryFetchNotifications()
        }
        if (selectSharedTab) {
            // Index 1 is TAB_SHARED_WITH in NotificationsPagerAdapter; false jumps to it without
            // the scroll animation.
            pager.setCurrentItem(1, false)
        }
        container.addView(contentView)
        // All handling happens in doOnNext; EmptySubscriber only keeps the stream subscribed.
        section?.let {
            ActivityBinder.bind(it.changeSubject.events(), container)
                    .filter(SectionEventFilter)
                    .observeOnMain()
                    .doOnNext(SectionEventSubscriber(it, this))
                    .subscribe(EmptySubscriber())
        }
    }

    override val view: View
        get() = container

    /**
     * The caption is ignored. Marking the adapter active lets the selected page run its enter hook
     * before a fetch is started.
     */
    override fun setCaption(caption: String?) {
        pagerAdapter.setActive(true)
        tryFetchNotifications()
    }

    override fun onDismiss() {
        pagerAdapter.setActive(false)
    }

    fun refreshCurrentTab() {
        pagerAdapter.refreshSelectedPage()
    }

    /**
     * When refreshSection returns false no fetch was started, so the spinners are cleared here
     * instead of waiting for a section event. populateSection still runs, so items already in the
     * section appear at once.
     */
    private fun tryFetchNotifications() {
        section?.let {
            if (!FeedUpdater.refreshSection(it, false, ConfigAccessor.getConfig().notificationFetchLimitOverride)) {
                pagerAdapter.setAllRefreshing(false)
            }
            populateSection(it)
        }
    }

    /**
     * Example: three visible items, one of them shared, feed not ended, online. Recent gets the
     * two other rows plus a placeholder, and shared gets its one row plus a footer. allowAnimate
     * ends up as the recent list's "loaded" flag, which gates NotificationsListView.notifyIfReady.
     */
    private fun populateSection(section: Section, allowAnimate: Boolean = false) {
        val allNotifications = section.items.filter { !FlipboardManager.instance.user.isItemHidden(it) }.map { NotificationRow.forItem(it) }
        var notifications = allNotifications
        // The placeholder-only state applies just when there is nothing to show and a fetch is
        // running.
        val refreshing = notifications.isEmpty() && section.isUpdating
        // Any existing items count as a connection, so cached rows still show while offline.
        val hasConnection = notifications.isNotEmpty() || FlipboardManager.instance.networkManager.isNetworkAvailable
        if (refreshing) {
            notifications = listOf(NotificationRow.forPlaceholder())
        } else if (!hasConnection) {
            notifications = listOf(NotificationRow.forSpinner())
        } else {
            // The recent tab shows everything except items shared with the user
            notifications = notifications.filter { it.feedItem?.notificationType != NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName }
            // A trailing placeholder row is appended only when the section has not reached the end of
            // its feed and the network is connected.
            if (!section.isEndOfFeedReached && FlipboardManager.instance.networkManager.isNetworkAvailable) {
                notifications = notifications.plus(NotificationRow.forPlaceholder())
            }
        }
        // The shared list is filtered from all visible items, not from the recent list built
        // above.
        var sharedNotifications = allNotifications
        sharedNotifications = when {
            refreshing -> listOf(NotificationRow.forPlaceholder())
            !hasConnection -> listOf(NotificationRow.forSpinner())
            else -> {
                sharedNotifications = sharedNotifications.filter { it.feedItem?.notificationType == NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName }
                // A footer is appended only when at least one shared row exists; an empty list is
                // passed through as is.
                if (sharedNotifications.isNotEmpty()) {
                    sharedNotifications.plus(NotificationRow.forFooter())
                } else {
                    sharedNotifications
                }
            }
        }
        pagerAdapter.setRecentNotifications(notifications, allowAnimate)
        pagerAdapter.setSharedNotifications(sharedNotifications)
    }

    /**
     * SectionEventFilter passes only three event types, so the else branch handles FetchError in
     * practice.
     */
    private class SectionEventSubscriber(val section: Section, val owner: NotificationSubTabsView) : Action1<Section.SectionEvent> {

        override fun call(sectionEvent: Section.SectionEvent) {
            when (sectionEvent) {
                is Section.SectionEvent.FetchTriggered ->
                    if (!sectionEvent.isLoadMore) {
                        owner.pagerAdapter.setAllRefreshing(true)
                    }
                is Section.SectionEvent.FetchEnded -> {
                    val items = section.items
                    // Items present after a fetch are saved to SectionDataCache and the unread
                    // count is reset to 0. The same flag marks the recent page as loaded.
                    val usingCache = items.isNotEmpty()
                    if (usingCache) {
                        SectionDataCache.saveItems(section, false)
                        FlipboardManager.instance.user.setUnreadCount(0)
                    }
                    owner.populateSection(section, usingCache)
                    owner.pagerAdapter.setAllRefreshing(false)
                }
                else -> {
                    // Any other event: repopulate the view and stop refreshing.
                    owner.populateSection(section)
                    owner.pagerAdapter.setAllRefreshing(false)
                }
            }
        }
    }

    /**
     * Only fetch lifecycle events pass. Any other section event is dropped before it reaches
     * SectionEventSubscriber.
     */
    private object SectionEventFilter : Func1<Section.SectionEvent, Boolean> {
        override fun call(it: Section.SectionEvent): Boolean {
            return it is Section.SectionEvent.FetchTriggered || it is Section.SectionEvent.FetchEnded || it is Section.SectionEvent.FetchError
        }
    }
}
