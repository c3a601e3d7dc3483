package flipboard.gui.comments

import flipboard.model.CommentaryResult

/**
 * Header row for a global commentary, wrapping one CommentaryResult.Item.
 */
class GlobalCommentaryHeaderItem
/**
 * The underlying [CommentaryResult.Item] that this model represents.
 */
(val commentaryResultItem: CommentaryResult.Item) : CommentListItem(ViewType.GLOBAL_COMMENTARY_HEADER)
