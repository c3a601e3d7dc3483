package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

/**
 * Holds the comments of a commentary that are hidden behind an overflow item.
 * Clicking on this model allows users to un-hide the hidden comments.
 */
class HiddenCommentOverflowItem(
        /**
         * The underlying [CommentaryResult.Item] that this model represents.
         */
        val resultItem: CommentaryResult.Item,
        /**
         * @return The list of [Commentary] that were hidden inside this
         * [HiddenCommentOverflowItem].
         */
        val hiddenComments: List<Commentary>) : CommentListItem(ViewType.HIDDEN_COMMENT_OVERFLOW)
