/*
 * Shows group contributors as rows with name, description and a bordered avatar, plus a follow
 * button and a row tap that opens the author's section when one exists. Callers append pages of
 * Commentary through addContributors, which swaps in a longer list and redraws every row. Binding
 * the last row calls the bottom-reached listener, so a caller can load the next page and append
 * it. The tab string only picks the avatar border color.
 */
package flipboard.gui.community

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.resources.Resources2
import flipboard.service.Section
import flipboard.toolbox.getColor

/**
 * List adapter for the group member and group experts list.
 */

internal class ContributorListAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String
) :
    RecyclerView.Adapter<ContributorListAdapter.ContributorViewHolder>() {

    /**
     * Passing null stops the callback; the listener is read on each bind, so a replacement applies
     * from the next bind of the last row.
     */
    fun setOnBottomReachedListener(onBottomReachedListener: (() -> Unit)?) {
        this.onBottomReachedListener = onBottomReachedListener
    }

    private var onBottomReachedListener: (() -> Unit)? = null

    /**
     * Appends rather than replaces: with 20 rows held, adding 10 gives 30, and the next bind of
     * position 29 fires the bottom-reached callback.
     */
    fun addContributors(contributorList: List<Commentary>) {
        this.contributors += contributorList
        notifyDataSetChanged()
    }

    private var contributors = emptyList<Commentary>()

    override fun getItemCount() = contributors.size

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Only the exact string "experts" gives a brand red avatar border; any other tab, such as
        // "members", gives white.
        holder.bind(contributors[position], getColor(activity, if (tabString == "experts") Resources2.ColorRes.brand_red else Resources2.ColorRes.white))
        // Invoke the callback when the last element is bound.
        if (position == contributors.size - 1) {
            // This fires on every bind of the last position, so scrolling back to the bottom
            // without new data calls it again.
            onBottomReachedListener?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent)
    }

    internal class ContributorViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(Resources2.Layout2.community_group_contributor_item, parent, false)) {

        private val titleTextView: TextView by bindView(Resources2.Id.community_group_contributor_item_title)
        private val subtitleTextView: TextView by bindView(Resources2.Id.community_group_contributor_item_subtitle)
        private val avatarImageView: FLMediaView by bindView(Resources2.Id.community_group_contributor_item_avatar)
        private val followButton: FollowButton by bindView(Resources2.Id.community_group_contributor_item_follow_button)
        private val avatarSize: Int by bindDimen(Resources2.Dimen.recommended_user_avatar_size)
        private val borderThicknessPx: Int by bindDimen(Resources2.Dimen.facepile_border_thickness)

        fun bind(commentary: Commentary, color: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            val avatarUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            // A missing author image leaves avatarUrl null, which is passed to loadAvatarImage as
            // is.
            SectionCoverUtils.loadAvatarImage(itemView.context, null, avatarUrl, avatarImageView, avatarSize, borderThicknessPx, color)
            // Without an author section link the follow button is hidden and the click listener is
            // cleared, so nothing from a previously bound row carries over on this recycled holder.
            itemView.setOnClickListener(null)
            followButton.visibility = View.GONE
            commentary.findAuthorSectionLink()?.let {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                // One Section serves both the follow button and the row tap, so both act on the
                // same author.
                val section = Section(it)
                followButton.setSection(section)
                itemView.setOnClickListener {
                    SectionLauncher.forSection(section).openSection(itemView.context, "group_member_list")
                }
            }
        }
    }
}
