package flipboard.gui.comments

import flipboard.model.CommentaryResult

/**
 * Overflow cell for the replies of a comment.
 */
class CommentOverflowItem(
        val resultItem: CommentaryResult.Item,
        val position: Int
) : CommentListItem(ViewType.COMMENT_OVERFLOW)
