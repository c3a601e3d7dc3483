package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * The model that represents a quote above a [FeedItem].
 * The quote indicates the comment author that the reader will reply to.
 */
class QuoteItem(val quote: Commentary, val replyItem: FeedItem, val replyIndex: Int = 0) : CommentListItem(ViewType.QUOTE)
