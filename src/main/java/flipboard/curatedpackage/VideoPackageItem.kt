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
    override val title = item.title
    /**
     * Images marked noCrop are left out, giving a null image list; otherwise a single-image list.
     */
    override val images: List<ValidImage>? = item.image?.takeIf { !it.noCrop }?.let { image -> listOf(image) }
    override val excerpt: String? = null
    /**
     * Only a content quality of exactly "high" counts as high quality.
     */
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
