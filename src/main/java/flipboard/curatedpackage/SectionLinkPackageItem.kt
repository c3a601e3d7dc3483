/*
 * Turns a section link item into a package item. The card size picks the value passed to
 * ValidItemPackageItem, and the image, title and author fields are copied when the item is built.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.util.FeedTextFormatter

class SectionLinkPackageItem(
        item: SectionLinkItem<FeedItem>,
        size: ValidItem.Size
) : ValidItemPackageItem<SectionLinkItem<FeedItem>>(spanForSize(size), item) {
    val image: ValidImage? = item.image
    /**
     * Topic links get a hashtag prefix from FeedTextFormatter, and other feed types keep their
     * title unchanged.
     */
    val title: CharSequence = if (item.feedType == "topic") FeedTextFormatter.prefixWithHashtag(item.title) else item.title
    val authorDisplayName = item.authorDisplayName
    val authorImage = item.authorImage

    companion object {
        // Each card size has its own view type
        fun spanForSize(size: ValidItem.Size) = when (size) {
            ValidItem.Size.Small -> 6
            ValidItem.Size.Medium -> 7
            ValidItem.Size.Large -> 8
        }
    }
}
