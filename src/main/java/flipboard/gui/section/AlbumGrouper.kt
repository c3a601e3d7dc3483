/*
 * Rewrites a feed item's child list so that images sharing a gallery key collapse into one "album"
 * FeedItem, placed where the first of them appeared; other children keep their order. groupAlbums
 * walks the list once and calls getGalleryKey for each child. It also sets the video URL on video
 * children's customizers when the parent has no customizerVideoUrl.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

object AlbumGrouper {

/**
 * Groups gallery images into a single album item based on their render hint gallery id, or gallery title.
 */
@JvmStatic
fun groupAlbums(item: FeedItem) {
    val grouped = ArrayList<FeedItem>()

    // Keys whose album is already built; an image whose key is here is skipped, since it is
    // already in that album.
    val done = ArrayList<String?>()
    // look for gallery items
    val allItems = item.items
    if (allItems != null) {
        for (o in allItems) {
            val key = getGalleryKey(o)
            // Example: [img A key g1, text, img B key g1, img C no key] becomes [album(A, B),
            // text, C].
            if (!o.isImage || !done.contains(key)) {
                if (o.isImage && key != null) {
                    // it's an album
                    val album = FeedItem("album")
                    album.adHolder = item.adHolder
                    val images = allItems.filter { input ->
                        input.isImage && key == getGalleryKey(input)
                    }
                    album.items = images
                    val albumItems = album.items
                    if (albumItems != null) {
                        for (i in albumItems) {
                            val itemRenderHints = i.customizer?.customizations?.itemRenderHints
                            if (itemRenderHints != null) {
                                // Keeps only the galleryLayout entry at galleryLayoutBoxIndex; an
                                // index outside the list leaves it empty.
                                itemRenderHints.galleryLayout = itemRenderHints.galleryLayout?.filterIndexed { index, _ -> index == itemRenderHints.galleryLayoutBoxIndex}
                            }
                            i.adHolder = item.adHolder
                        }
                    }
                    done.add(key)
                    grouped.add(album)
                } else {
                    grouped.add(o)
                }
            }
            // Runs for every child, grouped or not, and overwrites any existing customizer url
            // with h264URL.
            if (o.isVideo && item.customizerVideoUrl == null) {
                if (o.customizer == null) {
                    o.customizer = FeedItemCustomizer(o.h264URL, null, null)
                } else {
                    o.customizer?.url = o.h264URL
                }
            }
        }
    }
    item.items = grouped

}

/**
 * Gallery id wins over gallery title; null when neither is set, which leaves the image ungrouped.
 */
fun getGalleryKey(item: FeedItem): String? {
    if (item.customizer?.customizations?.itemRenderHints?.galleryId != null) {
        return item.customizer?.customizations?.itemRenderHints?.galleryId
    }
    return if (item.customizer?.customizations?.itemRenderHints?.galleryTitle != null) {
        item.customizer?.customizations?.itemRenderHints?.galleryTitle
    } else null
}
}
