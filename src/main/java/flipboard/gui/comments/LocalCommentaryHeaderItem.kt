package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Placed as the header item in a list of [Commentary] that are all part of a local
 * discussion/commentary.
 */
class LocalCommentaryHeaderItem
/**
 * The [Section] to which this local commentary belongs.
 */
(val section: Section?, val feedItem: FeedItem) : CommentListItem(ViewType.LOCAL_COMMENTARY_HEADER)
