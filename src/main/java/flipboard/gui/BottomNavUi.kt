/*
 * Builds a bottom-navigation screen by inflating a layout that holds a ViewFlipper and a nav bar,
 * then pairing five page presenters with nav icons in a map keyed 0–4. Because mapOf keeps
 * insertion order, each page's key is also its child position in the flipper. Taps, selectPage,
 * back presses and the constructor all go through selectItem, which updates currentPage. The back
 * handler, pageName, getFeedItems and section all read that shared state. Every page must be added
 * to the flipper before the first selection, or setDisplayedChild would point past its children.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfilePageView
import flipboard.gui.discovery.DiscoveryView
import flipboard.gui.notifications.NotificationSubTabsView
import flipboard.gui.personal.TocPresenter
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.Section

/**
 * Only the home carousel is passed in from outside. The other four presenters are built here from
 * the activity, so this object owns them.
 */
class BottomNavUi(activity: FlipboardActivity, homeCarouselPresenter: HomeCarousel, pageIndex: Int) {
    private val homeCarouselPresenter: HomeCarousel
    @SuppressLint("InflateParams")
    val contentView: View
    private val viewFlipper: ViewFlipper
    private val bottomNavContainer: ViewGroup
    private val tocPresenter: TocPresenter
    private val explorePresenter: DiscoveryView
    private val notificationsPresenter: NotificationSubTabsView
    private val profilePresenter: ProfilePageView

    private val pages: Map<Int, BottomNavPage>

    /**
     * Holds the page whose icon is active and whose view the flipper shows. Every branch of
     * selectItem that changes it also flips the view to match.
     */
    private var currentPage: BottomNavPage
        private set

    init {
        this.homeCarouselPresenter = homeCarouselPresenter

        contentView = LayoutInflater.from(activity).inflate(Resources2.Layout2.bottom_nav_ui, null)
        viewFlipper = contentView.findViewById(Resources2.Id.bottom_nav_ui_view_flipper)
        bottomNavContainer = contentView.findViewById(Resources2.Id.bottom_nav_ui_bottom_nav)

        tocPresenter = TocPresenter(activity, true, false)
        explorePresenter = DiscoveryView(activity, viewFlipper)
        notificationsPresenter = NotificationSubTabsView(activity, true, false)
        profilePresenter = ProfilePageView(activity)

        pages = mapOf<Int, BottomNavPage>(
            0 to BottomNavPage(0, this.homeCarouselPresenter, BottomNavViewHolder(activity, bottomNavContainer, Resources2.Drawable.ic_bottom_nav_home, Resources2.StringRes.home_title)),
            1 to BottomNavPage(1, this.tocPresenter, BottomNavViewHolder(activity, bottomNavContainer, Resources2.Drawable.ic_bottom_nav_toc, Resources2.StringRes.following_title)),
            2 to BottomNavPage(2, this.explorePresenter, BottomNavViewHolder(activity, bottomNavContainer, Resources2.Drawable.ic_bottom_nav_search, Resources2.StringRes.explore_page_name)),
            3 to BottomNavPage(3, this.notificationsPresenter, BottomNavViewHolder(activity, bottomNavContainer, Resources2.Drawable.ic_bottom_nav_notifications, Resources2.StringRes.content_guide_notifications_section_display_name)),
            4 to BottomNavPage(4, this.profilePresenter, BottomNavViewHolder(activity, bottomNavContainer, Resources2.Drawable.ic_bottom_nav_profile, Resources2.StringRes.profile))
        )
        // Gives currentPage a value before any selection, since selectItem reads it. Page 0 is
        // used because it is the first value in insertion order.
        currentPage = pages.values.first()

        // Checked after the map exists, so a bad index fails before any view is added. For
        // example, 5 throws "Invalid page index: 5".
        val initialPage = pages[pageIndex] ?: throw IllegalArgumentException("Invalid page index: $pageIndex")

        for (page in pages.values) {
            // Pages are visited in key order 0–4, so flipper child n is page n, which
            // setDisplayedChild relies on.
            viewFlipper.addView(page.presenter.view)

            val viewHolder = page.bottomNavViewHolder
            val navItemView = viewHolder.itemView
            // The listener captures its own page. Tapping another tab switches to it, while
            // tapping the active tab refreshes it instead.
            navItemView.setOnClickListener { selectItem(page, false) }
            bottomNavContainer.addView(navItemView)
        }
        // Silent, so the placeholder page gets no onDismiss. It runs once the flipper holds every
        // page, so the initial page is the one displayed.
        selectItem(initialPage, true)
    }

    /**
     * Programmatically bring a page into view.
     *
     * @param index The index of the page
     */
    fun selectPage(index: Int) {
        // An index with no page is ignored here, unlike the constructor, which throws on one.
        val page = pages[index]
        if (page != null) {
            selectItem(page, false)
        }
    }

    private fun selectItem(page: BottomNavPage, silent: Boolean) {
        // When called silently with the current page (the constructor with pageIndex 0), this
        // falls through to the else branch. Page 0 is then deactivated, reactivated, captioned and
        // shown again, with no onDismiss.
        if (!silent && page == currentPage) {
            refreshPage(currentPage)

        } else {
            // The old page is turned off before currentPage is reassigned, so exactly one icon
            // stays active.
            currentPage.bottomNavViewHolder.setActive(false)

            if (!silent) {
                currentPage.presenter.onDismiss()
            }

            currentPage = page
            currentPage.bottomNavViewHolder.setActive(true)
            currentPage.presenter.setCaption("bottom_nav")
            // The page index doubles as the flipper child position; see the add loop in init.
            viewFlipper.setDisplayedChild(currentPage.index)
        }
    }

    private fun refreshPage(page: BottomNavPage) {
        // Runs when the active tab is tapped again. Each page has its own refresh; the home page
        // reuses the carousel's back handling, and its result is ignored.
        when (page.index) {
            0 -> homeCarouselPresenter.onBackPressed()
            1 -> tocPresenter.scrollToTop()
            // Tapping the explore tab again does nothing.
            2 -> {}
            3 -> notificationsPresenter.refreshCurrentTab()
            4 -> profilePresenter.reloadCurrentPage()
        }
    }

    /**
     * Custom back handling that uses a Bottom Nav page, if showing.
     *
     * @return true if called handled the click
     */
    fun handleBackPress(): Boolean {
        // From any tab other than home, back returns to home, with the normal onDismiss of the
        // page being left, and reports the press as handled.
        if (currentPage.index != 0) {
            // Key 0 is always in the map built in init, so this lookup cannot be null.
            selectItem(pages[0]!!, false)
            return true

        } else {
            // On the home tab, whether the press is consumed is up to the carousel.
            return homeCarouselPresenter.onBackPressed()
        }
    }

    val pageName: String
        get() = when (currentPage.index) {
            // Only the home page names itself by its current section; the other pages use fixed
            // names.
            0 -> homeCarouselPresenter.currentSectionId
            1 -> "bottom_nav_page_toc"
            2 -> "bottom_nav_page_search"
            3 -> "bottom_nav_page_notifications"
            4 -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }

    /**
     * Return the current feed items, or null if the currently selected bottom nav tab
     * doesn't show feed items.
     */
    fun getFeedItems(): List<FeedItem>? {
        // Only the home carousel supplies feed items; every other tab yields null.
        return if (currentPage.index == 0) {
            homeCarouselPresenter.currentFeedItems
        } else {
            null
        }
    }

    /*
    Returns the section corresponding to the selected page if it has a valid section
     */
    val section: Section?
        get() {
            // Like getFeedItems, only the home page can report a section.
            return if (currentPage.index == 0) {
                homeCarouselPresenter.currentSection
            } else {
                null
            }
        }

    /**
     * Ties one flipper page to its index, presenter and nav icon. The index is both the map key
     * and the flipper position.
     */
    private class BottomNavPage internal constructor(val index: Int, val presenter: FloaterContent, val bottomNavViewHolder: BottomNavViewHolder)

    private class BottomNavViewHolder internal constructor(context: Context, parent: ViewGroup, iconRes: Int, titleRes: Int) {
        val itemView: View
        private val icon: ImageView
        private val bottomLine: View

        init {
            // Inflated with attachToRoot false, so the parent only supplies layout params. The add
            // loop in init attaches the view.
            itemView = LayoutInflater.from(context).inflate(Resources2.Layout2.bottom_nav_view, parent, false)
            icon = itemView.findViewById(Resources2.Id.bottom_nav_view_icon)
            bottomLine = itemView.findViewById(Resources2.Id.bottom_nav_view_bottom_line)

            icon.setImageResource(iconRes)
            // Starts at the same dimmed alpha that setActive(false) uses, so every icon begins
            // inactive until one is selected.
            icon.alpha = 0.32f
            // The title resource serves only as the icon's content description; no visible label
            // is set here.
            icon.contentDescription = context.getString(titleRes)
        }

        fun setActive(isActive: Boolean) {
            icon.isSelected = isActive
            icon.alpha = if (isActive) 1.0f else 0.32f
            // INVISIBLE rather than GONE keeps the line's space, so the item's height does not
            // change when it is selected.
            bottomLine.visibility = if (isActive) View.VISIBLE else View.INVISIBLE
        }
    }

    companion object
}
