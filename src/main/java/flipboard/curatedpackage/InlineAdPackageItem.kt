package flipboard.curatedpackage

import flipboard.service.FLAdManager

/**
 * View type 15 identifies inline ad rows.
 */
class InlineAdPackageItem(adHolder: FLAdManager.AdHolder) : AdHolderItem<FLAdManager.AdHolder>(15, adHolder)
