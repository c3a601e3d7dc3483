/*
 * Intro entry, view type 5, that snapshots a status item's text and its author link's title,
 * description and link at construction.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

class IntroItem(item: StatusItem<FeedItem>) : ValidItemPackageItem<StatusItem<FeedItem>>(5, item) {
    val text: String
    val authorTitle: String?
    val authorDescription: String?
    val authorSectionLink: ValidSectionLink?

    init {
        text = item.text
        // All author fields are null when the status item has no author section link.
        authorTitle = item.authorSectionLink?.title
        authorDescription = item.authorSectionLink?.description
        authorSectionLink = item.authorSectionLink
    }

}
