/*
 * Shows the signed-in user's profile as a header, a metric bar and a ViewFlipper that holds a
 * magazine grid and, when the user has any groups, a groups grid. Construction inflates the
 * layout, wires the click handlers and fills the metric bar from locally cached like and flip
 * counts. Fresh server data arrives only when setCaption calls loadFeed, which requests profile
 * metrics, magazines and groups. switchPage is the only place that changes currentPage, and it
 * keeps the FAB visibility, the selected metric and the displayed flipper child in step with it.
 * While attached, the view registers an account observer and bus subscriptions that reload parts
 * of the page, and it unregisters the observer on detach.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.core.R
import flipboard.gui.FloaterContent
import flipboard.gui.MetricBar
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.component.CommunityRow
import flipboard.gui.section.component.MagazineGridComponent
import flipboard.gui.section.component.MagazineGridView
import flipboard.gui.userlist.FollowersListView
import flipboard.io.FavoritesRepository
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.UserSessionWithFlag
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.getColor
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.NavigationHelper
import flipboard.util.bindTo
import flipboard.util.findActivity
import flipboard.gui.board.BoardActions2.showCreateMagazineOptions

/**
 * Serves as its own floater content because view returns this; constructing the view shows only
 * cached counts until setCaption is called.
 */
class ProfilePageView(context: Context) : CoordinatorLayout(context), FloaterContent {

    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val headerSettingsButton: View by bindView(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_page_header_find_friends)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    /**
     * Created lazily in loadGroups only when the user has at least one group, and set back to null
     * when the group list comes back empty.
     */
    private var groupsView: MagazineGridView? = null

    private val followersCountFormat by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab by bindView<FloatingActionButton>(R.id.magazine_grid_floating_action_button)

    /**
     * Kept as one instance so that onDetachedFromWindow removes the same observer object that
     * onAttachedToWindow added.
     */
    private val accountListener = SectionsAndAccountListener()

    /**
     * Starts as MAGAZINES, so the constructor passes force = true to switchPage; otherwise the
     * equal page would return early and the FAB, selected metric and flipper child would never be
     * set.
     */
    private var currentPage = ProfileContentPage.MAGAZINES
    private val preferences = FlipboardManager.instance.preferences
    private val magazineGrid: MagazineGridComponent
    /**
     * Non-null only while the anonymous-account prompt is on screen; the account listener removes
     * it and clears this field.
     */
    private var anonymousEduView: View? = null

    override val view: ProfilePageView = this

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)

        profileHeaderView.onProfileClickListener = { context.startActivity(Intent(context, UpdateAccountActivity::class.java)) }
        // Opens a bottom sheet listing the current user's followers; curatorName is null when the
        // user has no "flipboard" account.
        profileHeaderView.onFollowersClickListener = {
            val dialog = BottomSheetDialog(context)
            val user = FlipboardManager.instance.user
            val userId = user.uid
            val account = user.getAccountForService("flipboard")
            val curatorName = account?.name
            dialog.setContentView(FollowersListView(context, userId, curatorName).contentView)
            dialog.show()
            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.bindAccount(context)

        headerSettingsButton.setOnClickListener { findActivity(this).startActivity(Intent(findActivity(this), SettingsActivity::class.java)) }
        headerFindFriendsButton.setOnClickListener { NavigationHelper.openFindPeople(findActivity(this), FlipboardManager.instance.user.uid, "profile") }

        // The lambda returns true only for "magazineCount" while a Flipboard account exists, and
        // always false for "articles" and "favorite".
        metricBar.addMetrics(listOf(
                Metric("articles"),
                Metric("favorite"),
                Metric("magazineCount")
        )) {
            !FlipboardManager.instance.user.isFlipboardAccountAbsent && it != "articles" && it != "favorite"
        }
        // Seeded from the counts cached by loadFeed, defaulting to 0 before any server value has
        // been stored.
        metricBar.updateMetricValue("favorite", preferences.getInt("local_like_count", 0))
        metricBar.updateMetricValue("articles", preferences.getInt("local_flip_count", 0))

        val magazinesView = RecyclerView(context)
        // The callback adds its argument to the user's magazine total, e.g. 5 magazines and an
        // argument of 2 shows 7; loadMagazines later writes its own sum.
        magazineGrid = MagazineGridComponent(magazinesView, true, true) {
            metricBar.updateMetricValue("magazineCount", FlipboardManager.instance.user.allMagazines.size + it)
        }
        magazineGrid.listener = MagazineGridClickListener()

        val filterColor = getColor(context, R.color.white)
        // SRC_IN keeps the icon's shape and replaces its colour with white.
        createMagazineFab.drawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // The view must be created with a FlipboardActivity context, or this cast throws.
            showCreateMagazineOptions(context as FlipboardActivity, false, "profile")
        }

        // The magazine list is added as the flipper's first child, before any groups grid can be
        // added in loadGroups.
        viewFlipper.addView(magazinesView)
        switchPage(ProfileContentPage.MAGAZINES, true)

        if (AccountHelper.hasPendingAccount()) {
            // A ViewStub inflates once, so this runs only when an account is still pending at
            // construction time.
            val anonymousAccountEduView = (findViewById<ViewStub>(R.id.profile_page_anonymous_edu)).inflate()
            anonymousAccountEduView.findViewById<View>(R.id.profile_anonymous_signup_button)
                    .setOnClickListener { _ ->
                        AccountLoginActivity.launchForResult(findActivity(this),
                                isLoginOnly = false,
                                inFirstLaunch = false,
                                navFrom = "profile",
                                requestCode = 1234,
                                initializedFromBriefing = false) { resultCode, _ ->
                            if (resultCode == Activity.RESULT_OK) {
                                // After a successful sign-up, force the magazines page and reload
                                // all data for the new account.
                                switchPage(ProfileContentPage.MAGAZINES, true)
                                loadFeed()
                            }
                        }
                    }
            anonymousEduView = anonymousAccountEduView
        }

        metricBar.onMetricClickListener = setOnMetricClickListener@{
            // Metric taps do nothing until a Flipboard account exists.
            if (FlipboardManager.instance.user.isFlipboardAccountAbsent) {
                return@setOnMetricClickListener
            }

            when (it) {
                "magazineCount" -> {
                    // switchPage returns false when this page is already shown, so tapping the
                    // active metric scrolls the list to the top.
                    if (!switchPage(ProfileContentPage.MAGAZINES)) {
                        magazineGrid.scrollToTop()
                    }
                }
                "groupCount" -> {
                    // This metric exists only after loadGroups has received a non-empty group
                    // list.
                    if (!switchPage(ProfileContentPage.GROUPS)) {
                        groupsView?.scrollToTop()
                    }
                }
                "favorite" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                    // Nothing opens when the user has no uid.
                    FlipboardManager.instance.user.uid?.let {
                        NavigationHelper.openCuratorLikes(context, it, "profile")
                    }
                }
                "articles" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                    val account = FlipboardManager.instance.user.getAccountForService("flipboard")
                    if (account != null) {
                        // Opens the user's own flips from the "flipboard" account's service;
                        // without that account the tap only logs the event.
                        val section = Section(account.userService)
                        SectionLauncher.forSection(section).openSection(context, navFrom = "profile")
                    }
                }
            }
        }
    }

    override fun setCaption(navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()

        loadFeed()
    }

    /**
     * Nothing needs releasing on dismiss; the observer cleanup is tied to detaching from the
     * window.
     */
    override fun onDismiss() {}

    /**
     * Scrolls the visible list to the top without fetching anything again.
     */
    fun reloadCurrentPage() {
        when (currentPage) {
            ProfileContentPage.MAGAZINES -> magazineGrid.scrollToTop()
            ProfileContentPage.GROUPS -> groupsView?.scrollToTop()
            else -> {}
        }
    }

    /**
     * A non-empty result adds the group metric with its count, creates the groups grid once and
     * fills it. An empty result removes the metric and the grid and returns to the magazines page.
     * Errors reach EmptySubscriber and leave the page unchanged.
     */
    private fun loadGroups() {
        FlipboardManager.instance.flapClient.fetchUserCommunities()
                .observeOnMain()
                .doOnNext {
                    val hasGroups = it.isNotEmpty()
                    if (hasGroups) {
                        metricBar.addMetricItemView(Metric("groupCount"))
                        metricBar.updateMetricValue("groupCount", it.size)
                        if (groupsView == null) {
                            groupsView = MagazineGridView(context as FlipboardActivity)
                            viewFlipper.addView(groupsView?.recyclerView)
                        }
                        groupsView?.setMagazines(it)
                    } else {
                        metricBar.removeMetricItemView("groupCount")
                        viewFlipper.removeView(groupsView?.recyclerView)
                        groupsView = null
                        // Not forced, so nothing happens when the magazines page is already
                        // showing.
                        switchPage(ProfileContentPage.MAGAZINES, false)
                    }
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * navFrom is a remote id to scroll to after loading, or null to keep the position. The user's
     * magazine lists are read once up front, then the server boards are fetched. The grid and
     * count are updated only in doOnCompleted, so a failed fetch leaves the old data.
     */
    private fun loadMagazines(navFrom: String?) {
        val user = FlipboardManager.instance.user

        if (user.isFlipboardAccountAbsent) {
            return
        }

        val magazines = user.magazines
        val magazinesEditable = user.contributorMagazines2
        var privateMagazines = listOf<TocSection>()

        FlipboardManager.instance.flapClient.fetchAllBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext {
                    // Reassigned on each emission, so the last result wins; boards without both a
                    // board id and a remote id are dropped.
                    privateMagazines = it.results.filter {
                        it.boardId?.isNotEmpty() == true && it.remoteid.isNotEmpty()
                    }
                }
                .doOnCompleted {
                    magazineGrid.setData(
                            magazineList = magazines,
                            contributorMagazineList = magazinesEditable,
                            boardList = privateMagazines)

                    if (navFrom != null) {
                        magazineGrid.scrollToRemoteId(navFrom)
                    }

                    // Sums the three lists, e.g. 3 own, 2 contributor and 1 private magazine give
                    // 6.
                    metricBar.updateMetricValue("magazineCount",
                            magazines.size + magazinesEditable.size + privateMagazines.size)
                }
                .subscribe(EmptySubscriber())
    }

    private fun switchPage(page: ProfileContentPage, force: Boolean = false): Boolean {
        // Returns false without changing anything when the page is already current and force is
        // false.
        if (!force && currentPage == page) {
            return false
        }

        if (currentPage != page) {
            // Logged only on a real page change, so a forced refresh of the same page sends no
            // usage event.
            UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentPage = page
        // The create-magazine FAB shows only on the magazines page and only when a Flipboard
        // account exists.
        createMagazineFab.visibility = if (page != ProfileContentPage.MAGAZINES || FlipboardManager.instance.user.isFlipboardAccountAbsent) View.GONE else View.VISIBLE
        metricBar.selectedMetric = page.metricType
        viewFlipper.displayedChild = page.index
        return true
    }

    /**
     * Rebinds the header for three account messages. post runs the work on the view's message
     * queue, whatever thread sent the message.
     */
    private inner class SectionsAndAccountListener : Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Any?> {
        override fun onChanged(manager: FlipboardManager, message: FlipboardManager.SectionsAndAccountMessage, arg: Any?) {
            if (message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED
                    || message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED
                    || message == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN) {
                this@ProfilePageView.post {
                    profileHeaderView.bindAccount(context)

                    // Once no account is pending, the anonymous prompt is removed, and the
                    // magazines page is forced again to refresh the FAB and metric state.
                    if (!AccountHelper.hasPendingAccount()) {
                        anonymousEduView?.apply {
                            (parent as ViewGroup).removeView(this)
                            switchPage(ProfileContentPage.MAGAZINES, true)
                            anonymousEduView = null
                        }
                    }
                }
            }
        }
    }

    private fun loadFeed() {
        // The feed id is built from the user's uid and names the user's own posts feed.
        val feedId = "flipboard-_posts_:m:" + FlipboardManager.instance.user.uid + "-0"
        FlipboardManager.instance.getActivity(listOf(feedId)) {
            val profileMetrics = it.profileMetrics
            if (profileMetrics != null && profileMetrics.isNotEmpty()) {
                post {
                    // "follow" and "magazineCount" are skipped because their values are set
                    // elsewhere, by onAttachedToWindow and loadMagazines.
                    val filteredMetrics = profileMetrics.filter { it.type != "follow" && it.type != "magazineCount" }
                    for (metric in filteredMetrics) {
                        when (metric.type) {
                            "favorite" -> {
                                // Cache the server count locally.
                                preferences.edit().putInt("local_like_count", metric.raw).apply()
                                metricBar.updateMetric(metric)
                            }
                            "follower" -> {
                                // The follower count is shown in the header, not in the metric
                                // bar.
                                val formattedFollowersCount = Format.format(followersCountFormat, metric.value)
                                profileHeaderView.setFollowersCount(formattedFollowersCount)
                            }
                            "articles" -> {
                                // Cache the server count locally.
                                preferences.edit().putInt("local_flip_count", metric.raw).apply()
                                metricBar.updateMetric(metric)
                            }
                        }
                    }
                }
            }
        }

        // Magazines and groups are requested at once, without waiting for the metrics callback.
        loadMagazines(null)
        loadGroups()
    }

    /**
     * Magazine rows open the magazine and board rows open their TOC section; other row types are
     * ignored.
     */
    private inner class MagazineGridClickListener : MagazineGridComponent.SelectionListener {
        override fun onItemSelected(magazineGridItem: CommunityRow) {
            when (magazineGridItem) {
                is CommunityRow.MagazineRow -> NavigationHelper.openMagazine(context, magazineGridItem.magazine, "profile")
                is CommunityRow.TocRow -> {
                    val section = magazineGridItem.boardInfo
                    SectionLauncher.forTocSection(section).openSection(context, navFrom = "profile")
                }
                else -> {}
            }
        }
    }

    /**
     * Each stream below is bound to this view with bindTo, and all updates are delivered on the
     * main thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FlipboardManager.instance.addObserver(accountListener)

        User.updateBus
                .events()
                .observeOnMain()
                .doOnNext {
                    if (it is UserSessionWithFlag) {
                        // Shows the account count minus one, e.g. 3 accounts give 2.
                        metricBar.updateMetricValue("follow", FlipboardManager.instance.user.accounts.size - 1)
                    }
                }
                .bindTo(this)
                .subscribe()

        FlipboardManager.instance.user
                .messageBus
                .eventsFor(User.Message.MAGAZINES_CHANGED, User.Message.METRICS_CHANGED, User.Message.COMMUNITY_GROUP_UPDATED)
                .bindTo(this)
                .observeOnMain()
                .doOnNext {
                    if (it.message == User.Message.MAGAZINES_CHANGED) {
                        loadMagazines(null)
                    } else if (it.message == User.Message.METRICS_CHANGED) {
                        // Refreshes the like and flip counts from the local cache that loadFeed
                        // writes, with no server request.
                        metricBar.updateMetricValue("favorite", preferences.getInt("local_like_count", 0))
                        metricBar.updateMetricValue("articles", preferences.getInt("local_flip_count", 0))
                    } else if (it.message == User.Message.COMMUNITY_GROUP_UPDATED) {
                        loadGroups()
                    }
                }
                .subscribe()

        FavoritesRepository.sectionUpdates
                .events()
                .bindTo(this)
                .observeOnMain()
                .doOnNext { update ->
                    when (update) {
                        is FavoritesRepository.FavoritesUpdate.RemoteAdded -> {
                            // A favourite added or removed elsewhere reloads the grid and scrolls
                            // to that remote id.
                            loadMagazines(update.remoteId)
                        }
                        is FavoritesRepository.FavoritesUpdate.RemoteRemoved -> {
                            loadMagazines(update.remoteId)
                        }
                        else -> Unit
                    }
                }
                .subscribe()
    }

    override fun onDetachedFromWindow() {
        // Pairs with addObserver in onAttachedToWindow, so a detached view stops receiving account
        // updates.
        FlipboardManager.instance.removeObserver(accountListener)
        super.onDetachedFromWindow()
    }

}
