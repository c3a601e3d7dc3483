package flipboard.gui.comments

import android.content.Context
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.resources.Resources2
import flipboard.toolbox.containsText
import rx.Observable

/**
 * A [ReplyComposer] provides and stores the state and behavior for readers
 * to reply to a discussion. It can:
 * _ provide the commentary of the [FeedItem] and quote of the comment for replying
 * to specific user
 */
class ReplyComposer(
        /**
         * The view that shows edit box of the reply text
         */
        val mentionEditText: FLMentionEditText?
) {
    /**
     * Gets the [FeedItem] that is being replied.
     */
    var feedItem: FeedItem?
        private set

    /**
     * Gets the selected [Commentary] in a given discussion. The selected [Commentary] can be null.
     */
    var selectedComment: Commentary?
        private set

    /**
     * Returns the current reply state.
     */
    var replyState: ReplyState
        private set

    init {
        feedItem = null
        selectedComment = null
        replyState = ReplyState.REPLY_TO_THREAD
    }

    /**
     * Returns a stream of [SearchResultItem] options for a user
     * to mention as they type “@”.
     */
    fun searchAuthors(context: Context, searchTerm: String): Observable<SearchResultItem> {
        // A missing feedItem, commentary or commentary list yields no suggestions rather than an
        // error.
        val commentaryList = feedItem?.commentary?.commentary
        if (commentaryList != null) {
            // Drops the first character, the typed "@", so "@ann" searches for "ann"; an empty
            // searchTerm makes substring throw.
            val query = searchTerm.substring(1, searchTerm.length)
            // Read once so every suggestion's image is sized to the same square avatar.
            val avatarWidth = context.resources
                    .getDimensionPixelSize(Resources2.Dimen.author_icon_size)
            // Only entries of type "comment" whose author name contains the query, ignoring case,
            // become suggestions; duplicate authors are not merged.
            return Observable.from(commentaryList)
                    .filter { commentary -> "comment" == commentary.type && containsText(commentary.authorDisplayName, query, true) }
                    .map { commentary ->
                        val item = SearchResultItem()
                        item.userid = commentary.userid
                        item.title = commentary.authorDisplayName
                        item.feedType = SearchResultItem.FEED_TYPE_PROFILE
                        item.description = context.resources.getString(Resources2.StringRes.reply_button)
                        // Without an author image, imageURL stays at its default instead of being
                        // resolved.
                        if (commentary.authorImage != null) {
                            item.imageURL = commentary.authorImage.getBestFitUrl(avatarWidth, avatarWidth)
                        }
                        item
                    }
        }
        return Observable.empty()
    }

    /**
     * Sets up the reply composer to reply to the whole thread of the given [FeedItem].
     */
    fun replyToThread(feedItem: FeedItem?) {
        this.feedItem = feedItem
        // Clearing the selection keeps the state consistent: a thread reply never carries a quoted
        // comment.
        selectedComment = null
        replyState = ReplyState.REPLY_TO_THREAD
    }

    /**
     * Sets up the reply composer to reply to a specific [Commentary] of a [FeedItem].
     */
    fun replyToComment(feedItem: FeedItem, comment: Commentary) {
        // feedItem, selectedComment and replyState are always set together so REPLY_TO_COMMENT
        // never pairs with a stale comment.
        this.feedItem = feedItem
        selectedComment = comment
        replyState = ReplyState.REPLY_TO_COMMENT
    }
}
