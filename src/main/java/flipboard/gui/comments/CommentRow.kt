/*
 * COMMENT-type list entry pairing a displayed comment with its reply item, index and reply
 * comment.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentRow @JvmOverloads constructor(val displayComment: Commentary, val replyItem: FeedItem,
    val index: Int, val replyComment: Commentary): CommentListItem(ViewType.COMMENT)
