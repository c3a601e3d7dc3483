/*
 * Precomputes everything StatusItemViewHolder shows for one status item, so binding only reads
 * these values.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.service.FlipboardManager

class StatusPackageItem(
        item: StatusItem<FeedItem>,
        private val index: Int?
) : ValidItemPackageItem<StatusItem<FeedItem>>(12, item) {
    val text = item.text
    /**
     * Index 3 gives "3.", and a null index gives null.
     */
    val indexLabel = index?.let { "$it." }
    val sectionLinks = item.sectionLinks
    val dateCreated = item.dateCreated
    /**
     * Looked up once when the item is built, and null when FlipboardManager finds no matching
     * service.
     */
    val serviceIconUrl = FlipboardManager.instance.findService(item.service)?.iconAttributionGrayURL
    val authorImage = item.authorImage
    val authorDisplayName = item.authorDisplayName
    val authorUsername = item.authorUsername
    val sourceUrl = item.sourceUrl
}
