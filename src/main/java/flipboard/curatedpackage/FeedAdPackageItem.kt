/*
 * Wraps a placed feed ad as a package item, passing 14 to AdHolderItem.
 */
package flipboard.curatedpackage

import flipboard.service.FLAdManager

class FeedAdPackageItem(adHolder: FLAdManager.PlacedAd) : AdHolderItem<FLAdManager.PlacedAd>(14, adHolder)
