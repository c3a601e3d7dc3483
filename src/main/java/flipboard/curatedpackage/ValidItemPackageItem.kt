/*
 * Base entry carrying a ValidItem with a caller-chosen view type.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.ValidItem

abstract class ValidItemPackageItem<T : ValidItem<FeedItem>>(viewType: Int, val item: T) : PackageItem(viewType, null)
