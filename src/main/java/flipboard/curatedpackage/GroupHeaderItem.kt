/*
 * Header entry with view type 2 that copies a franchise's title and description once, at
 * construction.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class GroupHeaderItem(franchiseItem: FranchiseItem<FeedItem>) : PackageItem(2, null) {
    val title: String?
    val description: String?

    init {
        title = franchiseItem.title
        description = franchiseItem.description
    }

}
