/*
 * Ad entry, view type 13, whose placed ad's view MraidAdViewHolder hosts.
 */
package flipboard.curatedpackage

import flipboard.service.FLAdManager

class MraidAdItem(adHolder: FLAdManager.PlacedAd) : AdHolderItem<FLAdManager.PlacedAd>(13, adHolder)
