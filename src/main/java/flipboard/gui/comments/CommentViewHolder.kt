/*
 * Renders one comment as a row of a RecyclerView-based comment list. The init block wires click
 * listeners once for the holder's lifetime, and `bind` is called for each comment shown to refresh
 * every view and the state those listeners read: `comment`, `parentComment`, `depth` and
 * `replyItem`. Vote toggles rebuild the action line locally and report the new vote through
 * `OnVoteListener`. The Reply span hands the reply to `ReplyComposer`, and `setRemoving` swaps the
 * action row for a progress row while a deletion runs.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.Commentary.CommentVote
import flipboard.model.FeedItem
import flipboard.resources.Resources2.ColorRes
import flipboard.resources.Resources2.Dimen
import flipboard.resources.Resources2.Id
import flipboard.resources.Resources2.StringRes
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColor
import flipboard.util.ImageLoader
import flipboard.util.LinkTextUtils
import flipboard.util.RelativeTime
import flipboard.util.SocialHelper

class CommentViewHolder(
        val commentaryHandler: ReplyComposer,
        private val onVoteListener: OnVoteListener,
        itemView: View
) : RecyclerView.ViewHolder(itemView) {
    private val avatarImageView: ImageView by bindView(Id.comment_avatar)
    private val usernameTextView: TextView by bindView(Id.comment_name)
    private val commentBodyTextView: TextView by bindView(Id.comment_body)
    private val commentActionsTextView: TextView by bindView(Id.comment_stats)
    private val timestampTextView: TextView by bindView(Id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(Id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(Id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(Id.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(Id.comment_service_icon)
    private val commentActionsView: View by bindView(Id.comment_actions_layout)
    private val commentRemovingStatusView: View by bindView(Id.comment_removing_status_layout)
    private val commentRemovingProgressView: FLBusyView by bindView(Id.comment_removing_progress)

    private val replyString: String by bindString(StringRes.reply_button)
    private val separator: String by bindString(StringRes.list_tags_separator)
    private val moreString: String by bindString(StringRes.more_button)
    private val upvotedLabel: String by bindString(StringRes.upvoted_label)
    private val downvotedLabel: String by bindString(StringRes.downvoted_label)

    private val avatarSize: Int by bindDimen(Dimen.content_drawer_notification_avatar)
    private val baseLeftPadding: Int by bindDimen(Dimen.comments_view_margin_large)
    private val indentationPadding: Int by bindDimen(Dimen.comments_view_margin_indent)

    /**
     * Captured once from the item view; the avatar, image loading, timestamp and span colors all
     * use it.
     */
    private val context: Context = itemView.context

    /**
     * Set only by `bind`; the click listeners built in init read it, so a click before the first
     * bind would throw for an uninitialized lateinit property.
     */
    lateinit var comment: Commentary
    /**
     * Overwritten on every bind, with null by default, so a recycled holder never keeps a previous
     * row's parent.
     */
    private var parentComment: Commentary? = null
    private lateinit var replyItem: FeedItem
    /**
     * Drives both the start padding and the Reply routing, where depth 1 or more with a parent
     * replies under that parent.
     */
    var depth: Int = 0
    /**
     * Called by the More span; while null, tapping More does nothing.
     */
    var onLinkClick: (() -> Unit)? = null

    init {
        commentRemovingProgressView.indeterminateDrawable.colorFilter = ColorUtils.colorFilterFromResource(itemView.context, ColorRes.brand_red)
        // Reads `comment` at click time, so it follows whichever comment is bound; without an
        // author section link the click is ignored.
        val showAuthorSectionListener = View.OnClickListener {
            comment.findAuthorSectionLink()?.let {
                SectionLauncher.forSectionLink(it).openSection(itemView.context, "social_card")
            }
        }
        usernameTextView.setOnClickListener(showAuthorSectionListener)
        avatarImageView.setOnClickListener(showAuthorSectionListener)

        // Clears the opposite toggle first so at most one vote is checked, then flips this one.
        // For example, tapping an already checked upvote unchecks it, sends NONE with label
        // "cancel_upvote" and drops the vote label from the action text.
        upvoteToggle.setOnClickListener {
            downvoteToggle.isChecked = false
            upvoteToggle.isChecked = !upvoteToggle.isChecked
            val vote = if (upvoteToggle.isChecked) CommentVote.UP else CommentVote.NONE
            commentActionsTextView.text = buildVoteText(vote)
            onVoteListener.onVote(comment, vote, if (upvoteToggle.isChecked) "upvote" else "cancel_upvote")
        }

        // Mirror of the upvote handler: an unchecked downvote becomes DOWN with "downvote", and a
        // checked one becomes NONE with "cancel_downvote".
        downvoteToggle.setOnClickListener {
            upvoteToggle.isChecked = false
            downvoteToggle.isChecked = !downvoteToggle.isChecked
            val vote = if (downvoteToggle.isChecked) CommentVote.DOWN else CommentVote.NONE
            commentActionsTextView.text = buildVoteText(vote)
            onVoteListener.onVote(comment, vote, if (downvoteToggle.isChecked) "downvote" else "cancel_downvote")
        }
    }

    fun bind(comment: Commentary, replyItem: FeedItem, depth: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.depth = depth
        this.replyItem = replyItem

        // A recycled holder may still show the removing state from an earlier comment, so it is
        // reset before the new content is drawn.
        setRemoving(false)
        usernameTextView.text = comment.authorDisplayName
        // Only the start padding changes; the other three sides keep their current values.
        itemView.setPaddingRelative(computeIndentPadding(depth), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val plainAvatarDrawable = SectionCoverUtils.getAvatarDrawable(context, comment.authorDisplayName, avatarSize)
        // Cleared first so a recycled row does not briefly show the previous comment's avatar.
        avatarImageView.setImageDrawable(null)
        // With no image URL, a drawable generated from the display name is shown; otherwise the
        // URL is loaded circle-cropped with that same drawable as placeholder.
        if (comment.authorImage?.image.isNullOrBlank()) {
            avatarImageView.setImageDrawable(plainAvatarDrawable)
        } else {
            ImageLoader.with(context).circleCrop().load(comment.authorImage.image).placeholder(plainAvatarDrawable).into(avatarImageView)
        }

        commentBodyTextView.text = LinkTextUtils.linkifyString(comment.text, comment.sectionLinks, null, null, "sectionLink", android.graphics.Color.BLACK, null)
        itemView.isLongClickable = comment.canDelete || SocialHelper.canReportComment(comment)
        // `dateCreated` is multiplied by 1000, treating it as seconds and passing milliseconds.
        timestampTextView.text = RelativeTime.formatTimeSinceWithUnits(context, comment.dateCreated.times(1000), true)

        // Only a non-null service other than "flipboard" gets an icon; if that service has no icon
        // URL, the view is still made visible but nothing is loaded into it.
        val hasServiceInfo = comment.service != null && "flipboard" != comment.service
        if (hasServiceInfo) {
            val iconUrl = FlipboardManager.instance.findService(comment.service).icon
            if (iconUrl != null) {
                ImageLoader.with(context).load(iconUrl).into(serviceIconView)
            }
        }
        serviceIconView.visibility = if (hasServiceInfo) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildActionsText()
        // Lets the ClickableSpans for Reply and More receive taps.
        LinkTextUtils.enableLinkMovement(commentActionsTextView)

        // Hidden comments are dimmed to 40% opacity on avatar, timestamp, name and body; the
        // action row keeps full opacity.
        applyHiddenAlpha(comment.hidden)
        updateVoteState(comment.commentVoteState)
        // Responses show a header and lose both vote toggles, and `buildActionsText` also leaves
        // out their Reply link.
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        upvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
    }

    private fun applyHiddenAlpha(hidden: Boolean) {
        avatarImageView.alpha = if (hidden) 0.4f else 1.0f
        timestampTextView.alpha = if (hidden) 0.4f else 1.0f
        usernameTextView.alpha = if (hidden) 0.4f else 1.0f
        commentBodyTextView.alpha = if (hidden) 0.4f else 1.0f
    }

    /**
     * Syncs the toggles with the stored vote and rebuilds the action text, replacing the text set
     * just before in `bind`.
     */
    private fun updateVoteState(vote: CommentVote) {
        upvoteToggle.isChecked = vote === CommentVote.UP
        downvoteToggle.isChecked = vote === CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(vote)
    }

    /**
     * Produces "Reply", separator, "More" for ordinary comments and only "More" for responses.
     * Both spans are drawn in medium gray with no underline.
     */
    private fun buildActionsText(): SpannableStringBuilder {
        var builder = SpannableStringBuilder()
        if (!comment.isResponse) {
            builder = LinkTextUtils.appendSpan(builder, replyString, object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Mentions left over from an earlier reply are cleared before a new one is set
                    // up.
                    commentaryHandler.mentionEditText?.clearMentions()
                    val parent = parentComment
                    // Below the top level with a parent, the reply is filed under the parent and
                    // this comment's author is added as a mention; at the top level, or without a
                    // parent, the reply goes directly to this comment.
                    if (depth >= 1 && parent != null) {
                        // The mention takes the author's user ID from the section link, which may
                        // be null when no link is found.
                        commentaryHandler.mentionEditText?.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                        commentaryHandler.replyToComment(replyItem, parent)
                    } else {
                        commentaryHandler.replyToComment(replyItem, comment)
                    }
                    // Focuses the composer field and asks for the soft keyboard so the user can
                    // type at once.
                    commentaryHandler.mentionEditText?.let {
                        it.requestFocus()
                        DisplayUtil.showKeyboard(itemView.context, it, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.setUnderlineText(false)
                    ds.setColor(getColor(context, ColorRes.gray_medium))
                }
            })
            builder.append(separator)
        }
        return LinkTextUtils.appendSpan(builder, moreString, object : ClickableSpan() {
            override fun onClick(view: View) {
                onLinkClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(false)
                ds.setColor(getColor(context, ColorRes.gray_medium))
            }
        })
    }

    /**
     * Appends a bold vote label after the actions text. For example, UP on an ordinary comment
     * gives Reply, separator, More, separator, upvoted label; NONE returns the actions text
     * unchanged.
     */
    private fun buildVoteText(vote: CommentVote): SpannableStringBuilder {
        var builder = buildActionsText()
        if (vote !== CommentVote.NONE) {
            builder.append(separator)
            builder = LinkTextUtils.appendTypefaceText(builder,
                    if (vote === CommentVote.UP) upvotedLabel else downvotedLabel,
                    FlipboardManager.instance.bold)
        }

        return builder
    }

    /**
     * While removing, the avatar and name stop responding to clicks and the progress row replaces
     * the action row; `bind` always resets this to false.
     */
    fun setRemoving(removing: Boolean) {
        avatarImageView.isClickable = !removing
        usernameTextView.isClickable = !removing
        commentRemovingStatusView.visibility = if (removing) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (!removing) View.VISIBLE else View.GONE
    }

    /**
     * For example, with a base of 16 px and an indent of 8 px, depth 2 gives 16 + 2 × 8 = 32 px.
     */
    private fun computeIndentPadding(depth: Int): Int = baseLeftPadding + depth * indentationPadding

    companion object {
    }

    /**
     * Receives the comment, its new vote and an analytics label of "upvote", "cancel_upvote",
     * "downvote" or "cancel_downvote". The holder has already updated its own views before calling
     * it.
     */
    interface OnVoteListener {
        fun onVote(comment: Commentary, commentVote: CommentVote, analyticsLabel: String)
    }
}
