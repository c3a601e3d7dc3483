package flipboard.curatedpackage

import flipboard.model.ValidImage

/**
 * Holds a sponsor name and an optional image for SponsorHeaderViewHolder, passing 18 to
 * PackageItem.
 */
class SponsorPackageItem(val name: String, val image: ValidImage?) : PackageItem(18)
