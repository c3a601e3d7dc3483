/*
 * A RecyclerView adapter that keeps three kinds of rows in one list of FeedSectionLink, told apart
 * by subhead: user rows, a single shared loading placeholder, and a follower-count row.
 * appendItems keeps at most one loading row at the end by removing the trailing placeholder before
 * appending. Binding the loading row is the paging signal and invokes onLoadMoreListener. The
 * count row's text comes from followerType, isOwnProfile and followersCount, which the owner sets
 * on the adapter rather than in the items.
 */
package flipboard.gui.userlist

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewBindings
import flipboard.model.FeedSectionLink
import flipboard.resources.Resources2
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

internal class UserListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One instance is reused for every loading row. appendItems and isShowingEmptyState find it by
     * comparing against the list's entries.
     */
    private val placeholderItem = FeedSectionLink()
    var onItemClickListener: ((FeedSectionLink) -> Unit)? = null
    var onLoadMoreListener: (() -> Unit)? = null
    private val items: MutableList<FeedSectionLink> = mutableListOf()
    /**
     * Defaults to "user". bind also falls back to "user" when this is null.
     */
    var followerType: String? = "user"
    /**
     * Read only when the count row is bound; setting it triggers no redraw.
     */
    var followersCount: Int = 0
    var isOwnProfile: Boolean = true

    init {
        placeholderItem.subhead = "loadingRow"
    }

    /**
     * Runs three steps, each with a matching notify call: drop a trailing loading row, append the
     * new items, then optionally add a loading row. Example: [a, b, loading] appended with [c, d]
     * and true removes index 2, inserts 2 items at 2 and the loading row at 4, giving [a, b, c, d,
     * loading].
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, showLoadingRow: Boolean) {
        // Only the last position is checked, so a placeholder anywhere else stays.
        if (items.isNotEmpty() && items.last() == placeholderItem) {
            val lastIndex = items.lastIndex
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }

        // An empty list skips both the insert and its notify call.
        if (listToAppend.isNotEmpty()) {
            val startIndex = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(startIndex, listToAppend.size)
        }

        if (showLoadingRow) {
            items.add(placeholderItem)
            notifyItemInserted(items.lastIndex)
        }
    }

    /**
     * True for an empty list or one holding only the loading row. A list holding just the count
     * row does not count as empty.
     */
    val isShowingEmptyState: Boolean
        get() = (itemCount == 0) || (itemCount == 1 && items[0] === placeholderItem)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any other subhead, including null, is treated as a user row.
        return when (items[position].subhead) {
            "loadingRow" -> VIEW_TYPE_LOADING_ROW
            "magazineFollowerCount" -> VIEW_TYPE_FOLLOWER_COUNT
            else -> VIEW_TYPE_USER_ROW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADING_ROW -> LoadingViewHolder(parent)
            VIEW_TYPE_FOLLOWER_COUNT -> FollowerCountViewHolder(parent)
            else -> UserViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Binding is the load trigger, so every bind of this row makes another
            // onLoadMoreListener call.
            VIEW_TYPE_LOADING_ROW -> (holder as LoadingViewHolder).triggerLoadMore()
            // The count row ignores items[position] and uses the adapter's own fields.
            VIEW_TYPE_FOLLOWER_COUNT -> (holder as FollowerCountViewHolder).bind(followerType, isOwnProfile, followersCount)
            VIEW_TYPE_USER_ROW -> (holder as UserViewHolder).bind(items[position])
        }
    }

    private inner class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(Resources2.Layout2.user_list_row_loading, parent, false)) {
        fun triggerLoadMore() {
            onLoadMoreListener?.invoke()
        }
    }

    private inner class FollowerCountViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(Resources2.Layout2.user_list_row_follower_count, parent, false)) {
        private val followersCountTextView: TextView by ViewBindings.bindView(this, Resources2.Id.user_list_follower_count)

        private val myFollowersSingularLazy = ViewBindings.lazyViewString(itemView, Resources2.StringRes.follower_list_magazine_my_followers_singular)
        private val myFollowersPluralFormatLazy = ViewBindings.lazyViewString(itemView, Resources2.StringRes.follower_list_magazine_my_followers_plural_format)
        private val otherFollowersSingularFormatLazy = ViewBindings.lazyViewString(itemView, Resources2.StringRes.follower_list_magazine_other_followers_singular_format)
        private val otherFollowersPluralFormatLazy = ViewBindings.lazyViewString(itemView, Resources2.StringRes.follower_list_magazine_other_followers_plural_format)

        private val myFollowersSingular: String by myFollowersSingularLazy
        private val myFollowersPluralFormat: String by myFollowersPluralFormatLazy
        private val otherFollowersSingularFormat: String by otherFollowersSingularFormatLazy
        private val otherFollowersPluralFormat: String by otherFollowersPluralFormatLazy

        /**
         * Examples: own profile with 1 follower uses the singular string unformatted; with 0 or 5,
         * the plural format gets the count. Another profile with 3 followers and a null type gives
         * format(otherFollowersPluralFormat, 3, "user"); with 1, it gives
         * format(otherFollowersSingularFormat, type).
         */
        fun bind(followerType: String?, isOwnProfile: Boolean, followersCount: Int) {
            val text = when {
                isOwnProfile -> {
                    when (followersCount) {
                        1 -> myFollowersSingular
                        else -> Format.format(myFollowersPluralFormat, followersCount)
                    }
                }
                else -> {
                    val formatType = followerType ?: "user"
                    when (followersCount) {
                        1 -> Format.format(otherFollowersSingularFormat, formatType)
                        else -> Format.format(otherFollowersPluralFormat, followersCount, formatType)
                    }
                }
            }

            followersCountTextView.text = text
        }
    }

    private inner class UserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(Resources2.Layout2.user_list_row, parent, false)) {
        private val titleTextView: UsernameTextView by ViewBindings.bindView(this, Resources2.Id.user_list_row_title)
        private val descriptionTextView: TextView by ViewBindings.bindView(this, Resources2.Id.user_list_row_description)
        private val avatarImageView: ImageView by ViewBindings.bindView(this, Resources2.Id.user_list_row_avatar)
        /**
         * Holds the currently bound link, so the click listener set once in init acts on the row's
         * current data after recycling.
         */
        private var feedSectionLink: FeedSectionLink? = null

        init {
            // Set once per holder rather than per bind. Clicks before any bind do nothing, because
            // feedSectionLink is null.
            itemView.setOnClickListener { feedSectionLink?.let { onItemClickListener?.invoke(it) } }
        }

        fun bind(sectionLink: FeedSectionLink) {
            feedSectionLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            descriptionTextView.setTextOrHide(sectionLink.description)
            // avatar_default is the placeholder drawable in the request that loads
            // sectionLink.image into the avatar.
            ImageLoader.with(avatarImageView.context)
                    .newRequest()
                    .placeholder(Resources2.DrawableRes.avatar_default)
                    .load(sectionLink.image)
                    .into(avatarImageView)
        }
    }

    companion object {
        /**
         * These values only need to be distinct within this adapter. onCreateViewHolder and
         * onBindViewHolder switch on them.
         */
        private const val VIEW_TYPE_LOADING_ROW = 0
        private const val VIEW_TYPE_FOLLOWER_COUNT = 1
        private const val VIEW_TYPE_USER_ROW = 2
    }
}
