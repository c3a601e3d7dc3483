package flipboard.curatedpackage

import flipboard.service.FLAdManager

/**
 * View type 13, carrying the holder whose view MraidAdViewHolder shows.
 */
class MraidAdItem(adHolder: FLAdManager.AdHolder) : AdHolderItem<FLAdManager.AdHolder>(13, adHolder)
