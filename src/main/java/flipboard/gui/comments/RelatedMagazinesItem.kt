package flipboard.gui.comments

import flipboard.model.Magazine

/**
 * Contains a list of related [Magazine]s.
 */
class RelatedMagazinesItem
/**
 * Gets the list of related [Magazine]s.
 *
 * @return The list of related [Magazine] objects.
 */
(val relatedMagazines: List<Magazine>) : CommentListItem(ViewType.RELATED_MAGAZINES)
