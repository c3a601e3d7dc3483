package flipboard.curatedpackage

/**
 * Each item carries the view type the adapter uses to choose its view holder.
 */
sealed class PackageItem(val viewType: Int)
