package flipboard.curatedpackage

import flipboard.service.FLAdManager

/**
 * View type 14 identifies feed ad rows.
 */
class FeedAdPackageItem(adHolder: FLAdManager.AdHolder) : AdHolderItem<FLAdManager.AdHolder>(14, adHolder)
