package flipboard.curatedpackage

import flipboard.service.FLAdManager

/**
 * View type 15 identifies inline ad rows.
 */
class InlineAdPackageItem(adHolder: FLAdManager.PlacedAd) : AdHolderItem<FLAdManager.PlacedAd>(15, adHolder)
