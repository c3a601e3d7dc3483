/*
 * Turns a feed item's commentary results into a flat list of typed rows for a RecyclerView: a
 * header, an optional quote, nested comment rows up to two reply levels deep, overflow
 * placeholders, reply buttons and related magazines. Most changes go through rebuildDisplayList,
 * which clears displayList and regenerates it from items plus the adapter's own state (showThread,
 * expandedItems, revealedHiddenItems), after which the RecyclerView is notified. View holders
 * report clicks through the listener interfaces the adapter implements. Those callbacks either
 * rebuild the list, splice rows in place, or start background network calls whose results arrive
 * on the main thread and trigger another rebuild or a reload of the comments view.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.gui.comments.viewholder.GlobalCommentOverflowViewHolder
import flipboard.gui.comments.viewholder.HiddenCommentsViewHolder
import flipboard.gui.comments.viewholder.RelatedMagazinesHolder
import flipboard.gui.comments.viewholder.ReplyButtonHolder
import flipboard.gui.comments.viewholder.ThreadOverflowHolder
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.ActivityBinder
import flipboard.util.SocialHelper
import rx.functions.Action1

/**
 * The items list holds one result item per commentary thread, and the first entry is treated as
 * the primary thread. commentsView is used for reloading after a block or delete, and it also
 * supplies resources and the lifecycle binding for those calls. commentaryHandler is handed to
 * comment rows and reply buttons so they can start composing replies.
 */
class CommentsAdapter(
        private val commentsView: CommentsView,
        context: Context,
        private val section: Section,
        private var feedItem: FeedItem,
        private var items: List<CommentaryResult.Item>,
        private val commentaryHandler: ReplyComposer,
        private var title: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        GlobalCommentOverflowViewHolder.OverflowClickListener, HiddenCommentsViewHolder.HiddenCommentsClickListener,
        ThreadOverflowHolder.OverflowListener, CommentHeaderViewHolder.LikeListener, CommentViewHolder.OnVoteListener  {


    /**
     * While true, only the first result item is expanded and the rest collapse into a single
     * thread-overflow row. It is set to false when the first item has no comments or when the
     * thread overflow is tapped, and no code here sets it back to true.
     */
    private var showThread = true
    /**
     * Set only while the row at adapter position 0 is attached, which is always the local header,
     * so refreshHeader is a no-op when that row is off screen.
     */
    private var headerHolder: CommentHeaderViewHolder? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /* Represents the information displayed by the recyclerview ie. templates like comment overflow, comment header and actual comment. */
    private val displayList = ArrayList<CommentListItem>()

    private val flagInappropriateText = context.resources.getString(Resources2.StringRes.flag_inappropriate)
    private val removeCommentText = context.resources.getString(Resources2.StringRes.action_sheet_remove_comment)
    /**
     * This is a format string, and showCommentOptions fills it with the comment author's display
     * name.
     */
    private val blockUserText = context.resources.getString(Resources2.StringRes.block_user_with_name)

    // Items whose full comment list has been loaded; their comment overflow is no longer shown
    // and their hidden comments can be revealed.
    private val expandedItems = linkedSetOf<CommentaryResult.Item>()

    /**
     * Result items whose hidden-comment placeholder has been tapped; later rebuilds render their
     * hidden comments directly as rows instead of the placeholder.
     */
    private val revealedHiddenItems = linkedSetOf<CommentaryResult.Item>()

    /**
     * Maps each comment, including nested replies, to the result item that owns it, so
     * deleteComment can remove a comment from the right cached list. Entries are only added or
     * overwritten, never cleared.
     */
    private val commentToItem = linkedMapOf<Commentary, CommentaryResult.Item>()

    init {
        // Builds the rows immediately so getItemCount is valid before the first layout pass.
        rebuildDisplayList()
    }

    /**
     * Replaces the source data and rebuilds displayList, but does not notify the RecyclerView
     * itself.
     */
    fun updateItems(feedItem: FeedItem, resultItemList: List<CommentaryResult.Item>, title: String?) {
        this.feedItem = feedItem
        this.items = resultItemList
        this.title = title
        rebuildDisplayList()
    }

    /**
     * Row order is: local header, then the first item's entries, then either a thread overflow row
     * or headers plus entries for the remaining items, then related magazines. For example, with
     * three result items and a first item that has comments, this produces the header, item 0's
     * rows and ThreadOverflowItem(2).
     */
    private fun rebuildDisplayList() {
        displayList.clear()

        displayList.add(LocalCommentaryHeaderItem(section, feedItem))
        // With no result items, only the header is shown and the related magazines section is
        // skipped.
        if (items.isEmpty()) {
            return
        }

        for (item in items) {
            // Result items without their own feed item inherit the adapter's feedItem, so comment
            // rows and the reply button always have a target.
            if (item.item == null) {
                item.item = feedItem
            }

            item.commentary.forEach { commentToItem[it] = item }
        }
        // This local shadows the items field; the loops below use this.items to reach the field.
        val items = items[0].commentary
        if (items != null) {
            var comments: List<Commentary> = items.filter { it.isComment }
            // If the primary thread has only shares and no comments, the other threads are shown
            // in full instead of being collapsed.
            if (comments.size == 0) {
                showThread = false
            }
        }

        for (i in this.items.indices) {
            val item = this.items[i]
            if (i == 0) {
                addItemEntries(item, true)
            } else if (!showThread) {
                displayList.add(GlobalCommentaryHeaderItem(item))
                addItemEntries(item, false)
            }
        }
        if (showThread && this.items.size > 1) {
            // Truncate the list
            displayList.add(ThreadOverflowItem(this.items.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                    .submit()
        }

        val relatedMagazines = getRelatedMagazines()
        if (relatedMagazines.isNotEmpty()) {
            displayList.add(RelatedMagazinesItem(relatedMagazines))
        }
    }

    /**
     * Appends one thread's rows: an optional quote, visible comment trees, a comment overflow,
     * hidden comments, and a reply button. addShareCaption is true only for the first item, and it
     * also becomes the reply button's isExpanded flag.
     */
    private fun addItemEntries(item: CommentaryResult.Item, addShareCaption: Boolean) {
        // Hide every other comment if the test preference is set.
        if (FlipboardManager.instance.preferences.getBoolean("pref_key_hidden_comments_test", false)) {
            val hideList = item.commentary!!
            for (j in hideList.indices) {
                // Marks even positions (0, 2, 4 …) as hidden, and it mutates the shared commentary
                // objects themselves.
                if (j % 2 == 0) {
                    hideList[j].hidden = true
                }
            }
        }

        val original = feedItem.findOriginal()
        // The quote row is added only for the primary thread when the feed item is an attribution
        // tweet that differs from its original and is not retweet text. It is built as a synthetic
        // Commentary from the original item's author, text, user id, date and service.
        if (addShareCaption && feedItem.isAttributionTweet &&
                original != feedItem && !feedItem.primaryItem.isRetweetText) {
            val quote = Commentary().apply {
                authorDisplayName = original.authorDisplayName
                text = original.plainText
                userid = original.userid
                dateCreated = original.dateCreated
                isResponse = true
                service = original.service
            }
            displayList.add(QuoteItem(quote, feedItem))
        }

        // Only top-level comments that are neither hidden nor written by a muted user start a
        // tree; a null commentary list yields no rows.
        val commentaryList = item.commentary?.run { filter { it.isComment && !it.hidden && !FlipboardManager.instance.user.isUserMuted(it.userid) } } ?: emptyList()
        commentaryList.forEach { addCommentTree(it, item, 0, it) }

        // The count includes hidden comments, comments by muted users and all nested isComment
        // replies. For example, a commentCount of 10 against 3 top-level comments with 2 replies
        // gives a count of 5 and an overflow of 5.
        val displayedCount = countVisibleComments(item)
        val overflow = item.commentCount - displayedCount
        // The overflow row appears only for the service literal checked here, only before the item
        // has been expanded, and only when some comments are missing.
        if ("flipboard" == feedItem.service && !expandedItems.contains(item) && overflow > 0) {
            displayList.add(CommentOverflowItem(item, overflow))
        }

        // Add any hidden comment overflow
        val hiddenComments = item.commentary.filter { it.isComment && it.hidden }
        // Hidden comments are offered only after the full list has been loaded. They are shown
        // either as one placeholder row or, once revealed, as level-0 rows appended after the
        // visible trees.
        if (expandedItems.contains(item) && hiddenComments.isNotEmpty()) {
            if (!revealedHiddenItems.contains(item)) {
                displayList.add(HiddenCommentOverflowItem(item, hiddenComments))
            } else {
                hiddenComments.forEach { displayList.add(CommentRow(it, item.item, 0, it)) }
            }
        }

        // The reply button receives the number of top-level visible comments, not the total
        // including replies.
        item.item?.run { if (canReply) displayList.add(ReplyToThreadButtonItem(this, commentaryList.size, addShareCaption)) }
    }

    /**
     * @param replyComment: The parent comment at level 1
     */
    private fun addCommentTree(comment: Commentary, commentItem: CommentaryResult.Item, level: Int, replyComment: Commentary) {
        // Each call adds the row before its children, so replies follow their parent in
        // depth-first order.
        displayList.add(CommentRow(comment, commentItem.item, level, replyComment))
        commentToItem[comment] = commentItem

        // Only levels 0 and 1 recurse, so rows exist at levels 0, 1 and 2, and replies to a
        // level-2 comment are not displayed. Children are not filtered by isComment here, unlike
        // in countCommentTree.
        if (level <= 1) {
            comment.referredByItems?.forEach {
                val newComment: Commentary
                val newLevel = level + 1
                // Every direct reply (level 1) gets the top-level comment as its replyComment, and
                // deeper replies get their level-1 parent. This means replying to a level-1 comment
                // targets the thread root.
                if (newLevel == 1) {
                    newComment = replyComment
                } else {
                    newComment = comment
                }

                addCommentTree(it, commentItem, newLevel, newComment)
            }
        }
    }

    /**
     * Sums whole trees for every top-level isComment entry, whether hidden or not.
     */
    private fun countVisibleComments(item: CommentaryResult.Item): Int {
        var total = 0
        item.commentary.filter { it.isComment }.forEach { total += countCommentTree(it) }
        return total
    }

    /**
     * Counts the comment itself plus, recursively, every isComment reply at any depth. A null
     * reply list counts as just the comment.
     */
    private fun countCommentTree(comment: Commentary): Int {
        var total = 1
        comment.referredByItems?.filter { it.isComment }?.forEach { total += countCommentTree(it) }
        return total
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so they carry no identity across rebuilds.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // The enum ordinal is the view type, and onCreateViewHolder maps it back through
        // ViewType.values(), so both sides rely on the same enum order.
        return displayList[position].viewType.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Local and global headers share a holder class, and so do comments and quotes;
        // onBindViewHolder tells them apart by the row class.
        return when (ViewType.values()[viewType]) {
            ViewType.LOCAL_COMMENTARY_HEADER, ViewType.GLOBAL_COMMENTARY_HEADER ->
                CommentHeaderViewHolder(this, inflater.inflate(Resources2.LayoutRes.commentary_viewholder_header, parent, false))
            ViewType.COMMENT, ViewType.QUOTE ->
                CommentViewHolder(commentaryHandler, this, inflater.inflate(Resources2.LayoutRes.commentary_viewholder_comment, parent, false))
            ViewType.COMMENT_OVERFLOW ->
                GlobalCommentOverflowViewHolder(this, inflater.inflate(Resources2.LayoutRes.commentary_viewholder_comment_overflow, parent, false))
            ViewType.REPLY_TO_THREAD_BUTTON ->
                ReplyButtonHolder(parent.context, inflater.inflate(Resources2.LayoutRes.commentary_viewholder_reply_to_thread_button, parent, false))
            ViewType.THREAD_OVERFLOW ->
                ThreadOverflowHolder(this, inflater.inflate(Resources2.LayoutRes.commentary_viewholder_thread_overflow, parent, false))
            ViewType.HIDDEN_COMMENT_OVERFLOW ->
                HiddenCommentsViewHolder(this, inflater.inflate(HiddenCommentsViewHolder.overflowLayoutRes, parent, false))
            ViewType.RELATED_MAGAZINES ->
                RelatedMagazinesHolder(inflater.inflate(Resources2.LayoutRes.commentary_viewholder_related_magazines, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Every cast below relies on onCreateViewHolder having built the holder class that matches
        // this row's view type.
        val item = displayList[position]
        if (item is LocalCommentaryHeaderItem) {
            (viewHolder as CommentHeaderViewHolder).bind(item.section, item.feedItem)
        } else if (item is GlobalCommentaryHeaderItem) {
            (viewHolder as CommentHeaderViewHolder).bindCommentary(item.commentaryResultItem)
        } else if (item is QuoteItem) {
            val commentHolder = viewHolder as CommentViewHolder
            commentHolder.bind(item.quote, item.replyItem, item.replyIndex)
            // The link-click callback is reassigned on every bind, so a recycled holder always
            // opens options for its current comment.
            commentHolder.onLinkClick = {
                showCommentOptions(commentHolder)
            }
        } else if (item is ReplyToThreadButtonItem) {
            (viewHolder as ReplyButtonHolder).bind(item.feedItem, commentaryHandler, item.position, item.isExpanded)
        } else if (item is ThreadOverflowItem) {
            (viewHolder as ThreadOverflowHolder).setCount(item.overflowCount)
        } else if (item is CommentRow) {
            val commentHolder = viewHolder as CommentViewHolder
            commentHolder.bind(item.displayComment, item.replyItem, item.index, item.replyComment)
            commentHolder.onLinkClick = {
                showCommentOptions(commentHolder)
            }
        } else if (item is CommentOverflowItem) {
            (viewHolder as GlobalCommentOverflowViewHolder).bind(item.resultItem, item.position)
        } else if (item is HiddenCommentOverflowItem) {
            (viewHolder as HiddenCommentsViewHolder).bind(item)
        } else if (item is RelatedMagazinesItem) {
            (viewHolder as RelatedMagazinesHolder).bindMagazines(item.relatedMagazines, section, feedItem)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Position 0 is always the LocalCommentaryHeaderItem, so the cast to
        // CommentHeaderViewHolder holds.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as CommentHeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    override fun onLikeChanged(activity: FlipboardActivity, sourceIsBrowser: Boolean) {
        // Likes apply to the adapter's feed item as a whole, not to an individual comment.
        SocialHelper.toggleLike(feedItem, activity, section, "social_card")
    }

    //User has choosen to "Like" a Comment... make the network call to "like" the comment
    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        // The vote request is issued and logged first, then the local vote state is updated
        // without waiting for the request to finish.
        SocialHelper.voteComment(comment, vote)
        UsageEvents.createItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null)
                .set(UsageEvent.CommonEventData.method, voteAction)
                .submit()

        comment.setUserVoteState(vote)
    }

    /**
     * The thread overflow tap: clearing showThread makes the rebuild list every result item with
     * its own header.
     */
    override fun onOverflowClick() {
        showThread = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    // Loads the full comment list for the item when its comment overflow is clicked.
    override fun onOverflowClicked(commentOverflowHolder: GlobalCommentOverflowViewHolder) {
        // The tap is ignored if the holder has no result item or that item has no feed item.
        val item = commentOverflowHolder.resultItem ?: return
        val original = item.item ?: return
        // The item is marked expanded before the request starts, so any rebuild from then on omits
        // its comment overflow row.
        expandedItems.add(item)

        commentOverflowHolder.progressBar.visibility = View.VISIBLE

        val commentsObservable = FlipboardManager.instance.flapClient.client.getComments(original.id)
        observeOnMain(subscribeOnIo(commentsObservable)).subscribe(object : EmptySubscriber<CommentaryResult>() {
            override fun onCompleted() {
                commentOverflowHolder.progressBar.visibility = View.GONE
            }

            override fun onNext(commentaryResult: CommentaryResult) {
                // Only the first result's commentary is used, and replaceComments rebuilds the
                // list from it.
                replaceComments(item, commentaryResult.items[0].commentary!!)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                commentOverflowHolder.progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Splices rows in place instead of rebuilding. For example, a placeholder at position 7 with 3
     * hidden comments is removed, then rows are inserted at 7, 8 and 9.
     */
    override fun onHiddenCommentsClicked(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        // Recording the reveal makes later rebuilds render these comments as rows instead of
        // restoring the placeholder.
        revealedHiddenItems.add(resultItem)

        val position = displayList.indexOf(hiddenCommentOverflow)
        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(position)

        val hiddenComments = hiddenCommentOverflow.hiddenComments
        val comments = hiddenComments.map { CommentRow(it, resultItem.item, 0, it) }

        displayList.addAll(position, comments)
        val commentSize = hiddenComments.size
        notifyItemRangeInserted(position, commentSize)

        UsageEvents.createItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null)
                .set("number_items", commentSize)
                .submit()
    }

    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * Each share entry in the first result item becomes one Magazine built from its magazine
     * section link.
     */
    private fun getRelatedMagazines(): List<Magazine> {
        return if (items.isNotEmpty()) {
            items[0].commentary.filter { it.isShare }.map { Magazine(it.findMagazineSectionLink()) }.toList()
        } else {
            emptyList()
        }
    }

    /**
     * Filters out muted users and replaces the result item's commentary list in place, so the
     * cached result item is changed too. It then marks the item expanded, rebuilds, and refreshes
     * the whole list.
     */
    fun replaceComments(resultItem: CommentaryResult.Item, list: List<Commentary>) {
        val commentary = list.filterNot { FlipboardManager.instance.user.isUserMuted(it.userid) }
        resultItem.commentary.clear()
        resultItem.commentary.addAll(commentary)
        expandedItems.add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }


    /**
     * Returns 0 when the caption is hidden in the attribution or the text is null or empty;
     * otherwise it returns the feed item's creation date.
     */
    fun getCaptionTimestamp(): Long {
        return if (!feedItem.hideCaptionInAttribution && !feedItem.plainText.isNullOrEmpty())
            feedItem.dateCreated
        else
            0
    }

     /**
      * Option order is remove (if the comment can be deleted), then block and flag (if it can be
      * reported), then copy, which is always present. For example, with canDelete false and
      * reporting allowed, block is 0, flag is 1 and copy is 2.
      */
     private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        // Indices of absent options stay at -1, which no dialog selection matches.
        var removeIndex = -1
         var blockIndex = -1
         var flagIndex = -1
         var copyIndex: Int = -1
         var index = 0

        // Count the options first so the array can be sized
        var numOptions = 0
        if (holder.comment.canDelete) {
            numOptions++
        }
         if (SocialHelper.canReportComment(holder.comment)) {
             numOptions+= 2
         }
        numOptions++ // There's always one.

        val options = Array<CharSequence>(numOptions) { i -> ""}

        if (holder.comment.canDelete) {
            removeIndex = index++
            options[removeIndex] = removeCommentText
        }
        val fbService = SocialHelper.canReportComment(holder.comment)

        if (fbService) {
             blockIndex = index++
             options[blockIndex] = Format.format(blockUserText, holder.comment.authorDisplayName)
             flagIndex = index++
             options[flagIndex] = flagInappropriateText
        }
        copyIndex = index++
        options[copyIndex] = commentsView.resources.getString(Resources2.StringRes.copy_button)

        val view = holder.itemView
        // The cast assumes the holder's view context resolves to a FlipboardActivity.
        val activity = DisplayUtil.findActivity(view.context) as FlipboardActivity

        val optionsDialog = OptionDialogFragment()
        optionsDialog.setCharItems(options)
        optionsDialog.setListener(object : DialogListenerAdapter() {
            override fun onItemSelected(clickedDialog: DialogFragment, which: Int) {
                if (which == flagIndex) {
                    SocialHelper.flagComment(holder.comment, section, feedItem, activity.supportFragmentManager, object : SocialHelper.ActionCallback {
                        override fun onFlagComplete() {
                            // After a flag completes, the comment's author is also blocked.
                            blockUserAction(holder.comment)
                        }
                    }, commentsView)
                } else if (which == removeIndex) {
                    val confirmDialogFragment = OptionDialogFragment()
                    confirmDialogFragment.setTitleRes(Resources2.StringRes.are_you_sure)
                    confirmDialogFragment.setMessageRes(Resources2.StringRes.remove_comment_alert_message)
                    confirmDialogFragment.setPositiveTextRes(Resources2.StringRes.remove_button)
                    confirmDialogFragment.setNegativeTextRes(Resources2.StringRes.cancel_button)
                    confirmDialogFragment.setListener(object : DialogListenerAdapter() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            // The deletion runs only after the confirmation dialog's positive
                            // button is pressed.
                            deleteComment(activity, holder)
                        }
                    })
                    confirmDialogFragment.show(activity.supportFragmentManager, "remove_comment")
                } else if (which == blockIndex) {
                    blockUserAction(holder.comment)
                } else if (which == copyIndex) {
                    DisplayUtil.copyText(commentsView.context, holder.comment.text)
                }
            }
        })
        optionsDialog.showInActivity(activity, "comment_options")
        // At least the copy option is always present, so this returns true.
        return options.isNotEmpty()
    }

    /**
     * Blocks the comment's author, then reloads the comments view with a null title once the call
     * completes.
     */
    private fun blockUserAction(commentary: Commentary) {
        val block = FlipboardManager.instance.flapClient.client.block(listOf(commentary.userid), "flipboard")
        ActivityBinder.bind(observeOnMain(subscribeOnIo(block)), commentsView).subscribe(object : EmptySubscriber<FlapObjectResult<*>>() {
            override fun onCompleted() {
                commentsView.loadComments(null)
            }
        })
    }

    private fun deleteComment(activity: FlipboardActivity, holder: CommentViewHolder) {
        // Puts the row into its removing state first; RemoveCommentErrorHandler clears it if the
        // request fails.
        holder.setRemoving(true)
        val removeCommentObservable = FlipboardManager.instance.flapClient.client.removeComment(feedItem.socialId, holder.comment.id)
        ActivityBinder.bind(observeOnMain(subscribeOnIo(removeCommentObservable)), commentsView)
                .doOnError(RemoveCommentErrorHandler<Any>(holder, activity))
                .doOnNext(Action1<FlapObjectResult<Map<String, Any>>> {
                    // Update the cache
                    val resultItem = commentToItem[holder.comment]
                    if (resultItem != null) {
                        // The comment is removed from its owning result item's cached list, so the
                        // rebuild below no longer shows it.
                        resultItem.removeComment(holder.comment)
                    }
                    rebuildDisplayList()
                    notifyDataSetChanged()
                    // After the local rebuild, the comments view is reloaded with the current
                    // title.
                    commentsView.loadComments(title)
                })
                .subscribe(LoggingSubscriber())
    }

    /**
     * Returns null when the header row is not attached.
     */
    fun refreshHeader() = headerHolder?.refresh()

    fun findPositionOfFeedItem(feedItem: FeedItem): Int {
        // Searches from the end, so the last matching comment row wins. After previous(),
        // nextIndex() is the index of the element just returned.
        val iterator = displayList.listIterator(displayList.size)
        while (iterator.hasPrevious()) {
            val listItem = iterator.previous()
            if ((listItem is CommentRow && listItem.replyItem == feedItem)) {
                return iterator.nextIndex()
            }
        }
        // Returns -1 when no comment row belongs to that feed item.
        return -1
    }

    fun findUserCommentPosition(): Int {
        // Without an account for the checked service, the search is skipped and -1 is returned.
        val user = FlipboardManager.instance.user.getAccountForService("flipboard")
        if (user != null) {
            val iterator = displayList.listIterator(displayList.size)
            while (iterator.hasPrevious()) {
                val listItem = iterator.previous()
                // Matches by comparing the author's display name with the account screen name, not
                // by user id, and returns the last such row.
                if (listItem is CommentRow && listItem.displayComment.authorDisplayName == user.screenName) {
                    return iterator.nextIndex()
                }
            }
        }
        return -1
    }
}
