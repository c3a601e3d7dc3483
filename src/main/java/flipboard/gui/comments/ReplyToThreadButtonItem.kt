package flipboard.gui.comments

import flipboard.model.FeedItem

/**
 * A model that wraps the button for replying to the entire thread.
 */
class ReplyToThreadButtonItem
/**
 * @param feedItem The feedItem whose thread this the reply to_thread button replies to.
 * @param position The thread in which the [feedItem] belongs to.
 * @param expanded A boolean indicating whether this particular thread is expanded or not.
 *
 *
 * And by expanded thread, it means that all comments replies are visible in the view.
 */
(val feedItem: FeedItem, val position: Int, val isExpanded: Boolean) : CommentListItem(ViewType.REPLY_TO_THREAD_BUTTON)
