/*
 * Ad entry with view type 16 wrapping any FLAdManager.PlacedAd.
 */
package flipboard.curatedpackage

import flipboard.service.FLAdManager

class AdItem(adHolder: FLAdManager.PlacedAd) : AdHolderItem<FLAdManager.PlacedAd>(16, adHolder)
