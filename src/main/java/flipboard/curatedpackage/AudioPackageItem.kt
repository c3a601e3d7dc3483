/*
 * Adapts an audio feed item into a curated package card. The constructor passes the item, size and
 * integer to CuratedPackageItem and copies the fields the card needs into private values, which
 * the overridden getters return unchanged.
 */
package flipboard.curatedpackage

import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class AudioPackageItem(
        item: AudioItem<FeedItem>,
        size: ValidItem.Size,
        integer: Int?
) : CuratedPackageItem<AudioItem<FeedItem>>(item, size, integer) {
    val id = item.id
    /**
     * Joins artist and title with " - ", so artist "A" and title "B" give "A - B".
     */
    private val title = listOf(item.artist, item.title).joinToString(" - ")
    /**
     * Null when there is no album art, otherwise a one-element list holding it.
     */
    private val images: List<ValidImage>? = item.albumArtImage?.let { image -> listOf(image) }
    private val excerpt: String? = item.description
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
