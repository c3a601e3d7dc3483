/*
 * Adapts a post item into a curated package entry, reading all display values once at construction
 * and returning the cached values from the getters. For example, five images with two marked
 * noCrop keep the first three croppable ones. If every image is noCrop, the empty list falls back
 * to the author's image, and to null when that is missing too.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class PostPackageItem(item: PostItem<FeedItem>, size: ValidItem.Size, number: Int?) :
    CuratedPackageItem<PostItem<FeedItem>>(item, size, number) {

    private val title = item.title
    // Up to three croppable images, otherwise the author's image.
    private val images = item.images
            ?.filter { !it.noCrop }
            ?.take(3)
            ?.takeIf { it.isNotEmpty() }
            ?: item.authorSectionLink?.image?.let { listOf(it) }
    private val excerpt = item.excerpt
    /**
     * Only the exact lowercase string "high" counts as high quality; a null or any other value
     * gives false.
     */
    private val highQuality = item.contentQuality == "high"
    private val authorSectionLink = item.authorSectionLink
    private val authorDisplayName = item.authorDisplayName

    private var playable = false

    override fun getTitle(): String? = title

    override fun getImages(): List<ValidImage>? = images

    override fun getExcerpt(): String? = excerpt

    override fun isHighQuality(): Boolean = highQuality

    override fun getAuthorSectionLink(): ValidSectionLink? = authorSectionLink

    override fun getAuthorDisplayName(): String? = authorDisplayName

    override fun isPlayable(): Boolean = playable
}
