/*
 * Serves two fixed pages, recent and shared-with-you, whose views are built once and reused.
 * instantiateItem and destroyItem only add and remove those views. setPrimaryItem and setActive
 * both go through selectPage, which runs a page's enter hook once per selection while the pager is
 * active. The adapter also forwards item lists and refreshing state to the pages.
 */
package flipboard.gui.notifications

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.tabs.TabProvider

class NotificationsPagerAdapter(
        private val activity: FlipboardActivity, onRefresh: () -> Unit
) : PagerAdapter(), TabProvider {

    companion object {
        const val TAB_RECENT = 0
        const val TAB_SHARED_WITH = 1
    }

    /**
     * Both pages are created eagerly and share the same refresh callback.
     */
    private val recentPage = NotificationsListView(activity, null, onRefresh)
    private val sharedPage = SharedWithYouView(activity, null, onRefresh)
    private var active: Boolean = false
    /**
     * currentPosition tracks the pager's primary page; selectedPage is the page whose enter hook
     * last ran, or -1 when none has.
     */
    private var currentPosition: Int = -1
    private var selectedPage: Int = -1

    /**
     * Returns 0 for every page, as getIcon does.
     */
    override fun getNotificationCount(page: Int): Int {
        return 0
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence {
        return activity.getString(when (position) {
            TAB_RECENT -> R.string.notification_tab_recent
            TAB_SHARED_WITH -> R.string.shared_with_you
            else -> throw IllegalArgumentException("Can't get title for position $position")
        })
    }

    override fun getIcon(position: Int): Int {
        return 0
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are keyed by their root view, which instantiateItem returns as the page object.
        return view === `object`
    }

    /**
     * Example: active on page 0, onResume runs once and repeated setPrimaryItem(0) calls do
     * nothing. Deactivating resets selectedPage to -1, so reactivating on page 0 runs onResume
     * again.
     */
    private fun selectPage(position: Int) {
        if (!active) {
            selectedPage = -1
            return
        }
        if (selectedPage != position) {
            selectedPage = position
            when (position) {
                TAB_RECENT -> recentPage.onResume()
                TAB_SHARED_WITH -> sharedPage.logEnterEvent()
            }
        }
    }

    fun setActive(active: Boolean) {
        this.active = active
        selectPage(currentPosition)
        if (!active) {
            recentPage.updateLatestDate()
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        currentPosition = position
        selectPage(position)
    }

    /**
     * usingCache becomes the recent list's loaded flag.
     */
    fun setRecentNotifications(notificationItems: List<NotificationRow>, usingCache: Boolean) {
        recentPage.showItems(notificationItems, usingCache)
    }

    fun setSharedNotifications(notificationItems: List<NotificationRow>) {
        sharedPage.setItems(notificationItems)
    }

    fun setAllRefreshing(refreshing: Boolean) {
        recentPage.setRefreshing(refreshing)
        sharedPage.setRefreshing(refreshing)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            TAB_RECENT -> recentPage.getView()
            TAB_SHARED_WITH -> sharedPage.rootView
            else -> throw IllegalArgumentException("Can't create page for position $position")
        }
        container.addView(view)
        return view
    }

    /**
     * Unknown positions are ignored here, while instantiateItem throws for them.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        when (position) {
            TAB_RECENT -> container.removeView(recentPage.getView())
            TAB_SHARED_WITH -> container.removeView(sharedPage.rootView)
        }
    }

    /**
     * Scrolls the current page to the top and fetches nothing. It uses currentPosition, so it also
     * works while inactive.
     */
    fun refreshSelectedPage() {
        when (currentPosition) {
            TAB_RECENT -> recentPage.scrollToTop()
            TAB_SHARED_WITH -> sharedPage.scrollToTop()
        }
    }
}
