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
     * Joins artist and title, e.g. "Artist - Song".
     */
    override val title = listOf(item.artist, item.title).joinToString(" - ")
    /**
     * Null album art yields a null image list rather than an empty one.
     */
    override val images: List<ValidImage>? = item.albumArtImage?.let { image -> listOf(image) }
    override val excerpt: String? = item.description
    override val isHighQuality = item.contentQuality == "high"
    override val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    override val authorDisplayName = item.authorDisplayName
    private val showAuthor = true
    /**
     * Always true, since showAuthor is a constant true.
     */
    override val isPlayable: Boolean
        get() = showAuthor
}
