package flipboard.curatedpackage

/**
 * Each item carries the view type the adapter uses to choose its view holder.
 */
sealed class PackageItem(val viewType: Int) {
    /**
     * The form most items use; the second argument is always null.
     */
    constructor(viewType: Int, @Suppress("UNUSED_PARAMETER") none: Nothing?) : this(viewType)
}
