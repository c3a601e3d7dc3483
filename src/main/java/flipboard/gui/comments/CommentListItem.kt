package flipboard.gui.comments

/**
 * Parent item for all other types of items in the comment list.
 */
sealed class CommentListItem(val viewType: ViewType)
