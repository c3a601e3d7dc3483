/*
 * Wraps a placed ad and the view that floats over the list.
 */
package flipboard.curatedpackage

import android.view.View
import flipboard.service.FLAdManager

/**
 * Passes 17 to AdHolderItem and keeps the floating view so FloatingAdViewHolder can size itself to
 * it.
 */
class FloatingAdPackageItem(adHolder: FLAdManager.PlacedAd, val floatingView: View) : AdHolderItem<FLAdManager.PlacedAd>(17, adHolder)
