/*
 * A video item that stores a separate videoUrl alongside the sourceUrl it passes up to VideoItem.
 */
package flipboard.model

class VideoUrlItem<T>(
        core: ItemCore<T>,
        sourceUrl: String,
        title: String,
        image: ValidImage?,
        author: AuthorCore,
        val videoUrl: String
) : VideoItem<T>(core, sourceUrl, title, image, author)
