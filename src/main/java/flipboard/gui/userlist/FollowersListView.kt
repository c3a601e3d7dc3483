/*
 * Builds a followers screen for one user. It inflates a layout, attaches a RecyclerView backed by
 * a UserListAdapter, and loads followers one page at a time. The adapter drives paging: binding
 * its loading row calls onLoadMoreListener, which runs fetchFollowers with the stored pageKey.
 * Each response appends the followers and then either a new loading row or, on the last page, a
 * follower-count row. After every response or error, updateEmptyState switches between the list
 * and the empty-state container, while a separate activity request fills in the number the count
 * row shows.
 */
package flipboard.gui.userlist

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.SocialHelper

/**
 * Lists a user's followers.
 */
class FollowersListView(private val context: Context, private val userId: String, followerType: String?) {
    val contentView: View = LayoutInflater.from(context).inflate(Resources2.Layout2.followers_list, null)
    private val emptyStateContainer: View = contentView.findViewById(Resources2.Id.followers_list_empty_state_container)
    private val emptyStateIcon: ImageView = contentView.findViewById(Resources2.Id.followers_list_empty_state_icon)
    private val emptyStateTitle: TextView = contentView.findViewById(Resources2.Id.followers_list_empty_state_title)
    private val emptyStateDescription: TextView = contentView.findViewById(Resources2.Id.followers_list_empty_state_description)
    private val emptyStateButton: TextView = contentView.findViewById(Resources2.Id.followers_list_empty_state_button)
    private val recyclerView: RecyclerView = contentView.findViewById(Resources2.Id.followers_list_recyclerview)

    private val emailInviteSubjectLazy = ViewBindings.lazyContextString(context, Resources2.StringRes.follow_invite_email_subject)
    private val emailInviteBodyLazy = ViewBindings.lazyContextString(context, Resources2.StringRes.follow_invite_email_body_html)

    private val emailInviteSubject: String by emailInviteSubjectLazy
    private val emailInviteBody: String by emailInviteBodyLazy

    private val adapter: UserListAdapter = UserListAdapter()
    /**
     * Null before the first request. It is replaced by each non-empty response's key and passed
     * back on the next getFollowers call to get the following page.
     */
    private var pageKey: String? = null
    /**
     * Evaluated once at construction. It picks the empty-state variant here and the count wording
     * in the adapter.
     */
    private val isOwnProfile = userId == FlipboardManager.instance.user.uid

    init {
        // The invite button is visible only in the own-profile empty state (see updateEmptyState),
        // so clicks come only from there.
        emptyStateButton.setOnClickListener {
            SocialHelper.sendEmail(context, emailInviteSubject, emailInviteBody, null)
        }

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        adapter.isOwnProfile = isOwnProfile
        adapter.followerType = followerType

        // Tapping a user row opens that user's section link, passing "followers_list" to
        // openSection.
        adapter.onItemClickListener = { sectionLink ->
            SectionLauncher.forSectionLink(sectionLink).openSection(context, "followers_list")
        }
        // Called every time the adapter binds its loading row, so each rebind of that row starts
        // another request with the current pageKey.
        adapter.onLoadMoreListener = {
            fetchFollowers()
        }

        // Get follower count
        val id = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.getActivity(listOf(id)) {
            val item = it.items?.firstOrNull()

            if (item != null && id == item.id) {
                // Example: 120 subscribers minus 20 author followers gives 100. No notify call
                // follows, so the new value shows the next time the count row is bound.
                adapter.followersCount = item.subscribersCount - item.authorFollowerCount
            }
        }

        // Seeds the list with only the loading row. Binding it triggers the first fetchFollowers,
        // so no explicit initial fetch is made.
        adapter.appendItems(emptyList<FeedSectionLink>(), true)
    }

    private fun fetchFollowers() {
        // The request runs on the IO scheduler and results arrive on the main thread, where the
        // adapter and views are changed.
        FlipboardManager.instance.flapClient.client.getFollowers(userId, pageKey)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : EmptySubscriber<UserListResult>() {
                override fun onNext(userListResult: UserListResult?) {
                    userListResult?.items?.let {
                        // With null or empty items, nothing is appended and pageKey is kept. The
                        // existing loading row stays where it is.
                        if (it.isNotEmpty()) {
                            pageKey = userListResult.pageKey

                            // A non-null key means more pages, so a fresh loading row goes after
                            // the new followers. A null key is the last page: the loading row is
                            // dropped, and the followers plus the count placeholder are appended.
                            if (pageKey != null) {
                                adapter.appendItems(it, true)
                            } else {
                                // Show the "magazine followed by X people" after we've finished loading all followers (this will also replace the loading view).
                                val followerCountPlaceholder = FeedSectionLink().apply { subhead = "magazineFollowerCount" }
                                adapter.appendItems(it + followerCountPlaceholder, false)
                            }
                        }
                    }
                    // Runs after every response, even an empty one. If the first page is empty,
                    // items hold only the loading row and the empty state is shown.
                    updateEmptyState(false)
                }

                override fun onError(e: Throwable?) {
                    updateEmptyState(true)
                }
            })
    }

    /**
     * Does nothing visible unless the adapter reports an empty state. error selects the failure
     * variant over the zero-followers variant.
     */
    private fun updateEmptyState(error: Boolean) {
        if (adapter.isShowingEmptyState) {
            if (error) {
                emptyStateIcon.setImageResource(Resources2.DrawableRes.ic_error_outline_black)
                // Shows the no-internet text when the network manager reports no network;
                // otherwise shows the request-error text.
                emptyStateTitle.setText(if (FlipboardManager.instance.networkManager.isNetworkAvailable) Resources2.StringRes.find_friends_request_error_text else Resources2.StringRes.find_friends_no_internet_text)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else {
                // Only the own profile shows the description and the invite button; other profiles
                // show just a title.
                if (isOwnProfile) {
                    emptyStateIcon.setImageResource(Resources2.DrawableRes.ic_people_black)
                    emptyStateTitle.setText(Resources2.StringRes.zero_state_followers_title)
                    emptyStateDescription.visibility = View.VISIBLE
                    emptyStateButton.visibility = View.VISIBLE
                } else {
                    emptyStateIcon.setImageResource(Resources2.DrawableRes.ic_people_black)
                    emptyStateTitle.setText(Resources2.StringRes.follow_someone_else_empty_followers_list)
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
            }

            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
