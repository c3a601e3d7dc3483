/*
 * Defines the common shape of curated package entries that wrap a valid feed item. Subclasses
 * supply the title, images, excerpt, quality flag, author and playability, while the constructor
 * turns the item's size into a view type through the companion mapper and keeps an optional
 * display number.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

abstract class CuratedPackageItem<T: ValidItem<FeedItem>>(item: T, size: ValidItem.Size, val number: Int?) : ValidItemPackageItem<T>(ViewTypeMapper.toViewType(size), item) {

    abstract fun getTitle(): String?
    abstract fun getImages(): List<ValidImage>?
    abstract fun getExcerpt(): String?
    abstract fun isHighQuality(): Boolean
    abstract fun getAuthorSectionLink(): ValidSectionLink?
    abstract fun getAuthorDisplayName(): String?

    /**
     * Whether the item can be played back, which shows the play/pause overlay.
     */
    abstract fun isPlayable(): Boolean

    companion object ViewTypeMapper {
        /**
         * Small, Medium and Large map to 9, 10 and 11, which are exactly the view types
         * PostViewHolder.create accepts; any other value there throws.
         */
        fun toViewType(size: ValidItem.Size): Int = when (size) {
            ValidItem.Size.Small -> 9
            ValidItem.Size.Medium -> 10
            ValidItem.Size.Large -> 11
        }
    }
}
