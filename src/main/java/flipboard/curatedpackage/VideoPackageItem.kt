/*
 * Adapts a video feed item into a curated package card. Values are copied into private fields when
 * the item is built and are then returned unchanged by the CuratedPackageItem getters.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

class VideoPackageItem(
        item: VideoItem<FeedItem>,
        size: ValidItem.Size,
        integer: Int?
) : CuratedPackageItem<VideoItem<FeedItem>>(item, size, integer) {
    private val title = item.title
    /**
     * Null when there is no image or the image has noCrop set, otherwise a one-element list
     * holding it.
     */
    private val images: List<ValidImage>? = item.image?.takeIf { !it.noCrop }?.let { image -> listOf(image) }
    /**
     * Video cards never have an excerpt.
     */
    private val excerpt: String? = null
    /**
     * True only when contentQuality equals exactly "high".
     */
    private val isHighQuality = item.contentQuality == "high"
    private val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    private val authorDisplayName = item.authorDisplayName
    private val showAuthor = true
    /**
     * Always true, since showAuthor is fixed to true.
     */
    override fun isPlayable(): Boolean = showAuthor

    override fun getTitle(): String? = title
    override fun getImages(): List<ValidImage>? = images
    override fun getExcerpt(): String? = excerpt
    override fun isHighQuality(): Boolean = isHighQuality
    override fun getAuthorSectionLink(): ValidSectionLink? = authorSectionLink
    override fun getAuthorDisplayName(): String? = authorDisplayName
}
