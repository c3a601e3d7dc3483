package flipboard.activities

import flipboard.flip.FlipView

/**
 * First launch on tablets: opens on the categories page and flips sideways.
 */
class FirstLaunchCategoryPickerActivity : FirstLaunchCoverActivity() {
    override val defaultStartPage: Int = PAGE_CATEGORIES
    override val flipOrientation: FlipView.Orientation = FlipView.Orientation.HORIZONTAL
}
