/*
 * Base entry type carrying a PlacedAd of type T for ad rows.
 */
package flipboard.curatedpackage

import flipboard.service.FLAdManager

abstract class AdHolderItem<T : FLAdManager.PlacedAd>(viewType: Int, val adHolder: T) : PackageItem(viewType, null)
