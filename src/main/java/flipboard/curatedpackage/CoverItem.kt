package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

/**
 * View type 0, the package header: the cover's title, picture, description and author. A featured
 * header offers to follow the author; a compact one drops the corner brackets.
 */
class CoverItem(
        val coverItem: SectionCoverItem<FeedItem>,
        val isFeatured: Boolean,
        val isCompact: Boolean
) : PackageItem(0) {
    /**
     * Taken once from coverItem when the row is made. The nullable fields stay null where the
     * cover lacks them.
     */
    val title: CharSequence = coverItem.title
    val image: ValidImage? = coverItem.image
    val description: String? = coverItem.description
    val authorImage: ValidImage? = coverItem.authorImage
    val authorSectionLink: ValidSectionLink? = coverItem.authorSectionLink
}
