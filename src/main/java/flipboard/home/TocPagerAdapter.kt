/*
 * Pager adapter with a cover page and a table-of-contents page, where the cover depends on the
 * remote config key tablet_toc_cover_type. Both pages are inflated once in init, then attached or
 * detached as positions are instantiated or destroyed. init also fills and updates the user
 * header, toggles the notifications badge, and wires header clicks to the dialogs and refresh.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.PagerAdapter
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.personal.TocPresenter
import flipboard.gui.toc.CoverPage
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.terms.OnboardingUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.util.ImageLoader
import flipboard.util.bind

internal class TocPagerAdapter(private val activity: FlipboardActivity, root: ViewGroup) : PagerAdapter() {
    companion object TocPageConfig {
        /**
         * The TOC page comes after the cover when there is one: index 1 with a cover, 0 without.
         */
        fun getTocIndex() = if (hasCover()) 1 else 0

        private fun hasCover(): Boolean {
            // Read fresh on every call. Only "no_cover" turns the cover off; any other value keeps
            // it.
            val which = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type")
            return when (which) {
                "no_cover" -> false
                else -> true
            }
        }

        private fun getCoverIndex(): Int {
            // -1 matches no pager position, so without a cover no position maps to the cover page.
            return if (hasCover()) 0 else -1
        }
    }
    private val coverPage: CoverPage
    private val tocPage: View
    private val avatarView: ImageView
    private val userNameView: FLTextView
    private val userInfoView: FLStaticTextView
    val notificationsBadge: View

    init {
        // Inflated with attachToRoot false, so the pages stay detached until instantiateItem adds
        // them.
        coverPage = activity.layoutInflater.inflate(Resources2.Layout2.tablet_cover_page, root, false) as CoverPage
        coverPage.findViews()
        tocPage = activity.layoutInflater.inflate(Resources2.Layout2.tablet_toc, root, false)

        avatarView = tocPage.findViewById<ImageView>(Resources2.Id.toc_page_avatar)
        userNameView = tocPage.findViewById<FLTextView>(Resources2.Id.toc_page_user_name)
        userInfoView = tocPage.findViewById<FLStaticTextView>(Resources2.Id.toc_page_user_info)
        notificationsBadge = tocPage.findViewById<View>(Resources2.Id.toc_page_notifications_badge)

        // Setup TocPresenter
        val tocViewContainer = tocPage.findViewById<ViewGroup>(Resources2.Id.toc_page_sections_container)
        val tocPresenter = TocPresenter(activity, false, false)
        tocViewContainer.addView(tocPresenter.view)

        // Setup watchers for user info, notification count badge
        bindUser(FlipboardManager.instance.user)
        // Rebinds the header from the current user on each user change, on the main thread because
        // bindUser writes to views.
        OnboardingUtil.getProvider().userChanges()
                .observeOnMain()
                .doOnNext {
                    bindUser(FlipboardManager.instance.user)
                }
                .bind(root)
                .subscribe()
        FlipboardManager.instance.user.messageBus.eventsFor(User.Message.UNREAD_NOTIFICATIONS_UPDATED).observeOnMain().doOnNext {
            // Set only when an unread-count event arrives: a count of 0 hides the badge and any
            // positive count shows it.
            notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadNotificationCount > 0) View.VISIBLE else View.GONE
        }.bind(root).subscribe()

        // Setup click handlers
        tocPage.findViewById<View>(Resources2.Id.toc_page_account).setOnClickListener { openProfile() }
        tocPage.findViewById<View>(Resources2.Id.toc_page_search).setOnClickListener { openSearch() }
        tocPage.findViewById<View>(Resources2.Id.toc_page_notifications_container).setOnClickListener { openNotifications() }
        tocPage.findViewById<View>(Resources2.Id.toc_page_refresh).setOnClickListener(RefreshClickListener(tocPresenter))
    }

    /**
     * Without a Flipboard account, shows the edit-account title, the placeholder text and the
     * default avatar, then returns. Otherwise shows the account's icon as a circle, its name and
     * the magazine count.
     */
    fun bindUser(user: User) {
        if (user.isFlipboardAccountAbsent) {
            val resources = activity.resources
            userNameView.text = resources.getString(Resources2.StringRes.fl_account_edit_title)
            userInfoView.text = resources.getString(Resources2.StringRes.flipboard_account_username_placeholder_text)
            // Forced visible because an earlier bind with no magazines may have hidden it.
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(Resources2.Drawable.avatar_default)
            return
        }

        // The non-null assertion rests on the absent-account case returning above.
        val account = user.getAccountForService("flipboard")!!
        if (account.icon == null) {
            avatarView.setImageResource(Resources2.Drawable.avatar_default)
        } else {
            ImageLoader.with(activity).circleCrop().placeholder(Resources2.Drawable.avatar_default).load(account.icon).into(avatarView)
        }

        userNameView.text = account.name

        val magazines = user.allMagazines
        if (!magazines.isEmpty()) {
            val itemCount = magazines.size
            val pattern = activity.resources
                    .getString(if (itemCount == 1) Resources2.StringRes.n_magazine else Resources2.StringRes.n_magazines)

            userInfoView.text = Format.format(pattern, itemCount)
            userInfoView.visibility = View.VISIBLE
        } else {
            userInfoView.visibility = View.GONE
        }
    }

    fun openProfile() {
        ProfileFragment().showInActivity(activity, "profile")
    }

    private fun openSearch() {
        SearchFragment().showInActivity(activity, "search")
    }

    fun openNotifications() {
        NotificationsFragment().showInActivity(activity, "notifications")
    }

    override fun getCount(): Int {
        // Two pages with a cover and one without, matching the indices from getCoverIndex and
        // getTocIndex.
        return if (hasCover()) 2 else 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Without a cover, the cover index is -1 and the TOC index is 0, so position 0 gives the
        // TOC page and position 1 throws.
        val page = when (position) {
            getCoverIndex() -> coverPage
            getTocIndex() -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        val page = when (position) {
            getCoverIndex() -> coverPage
            getTocIndex() -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

        container.removeView(page)
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // Each page is returned as its own key, so a view matches only the object instantiateItem
        // returned for it.
        return view == any
    }
}
