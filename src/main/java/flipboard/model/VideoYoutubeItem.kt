/*
 * A video item whose youtubeUrl is passed up to VideoItem as its sourceUrl.
 */
package flipboard.model

class VideoYoutubeItem<T>(
        core: ItemCore<T>,
        title: String,
        image: ValidImage?,
        author: AuthorCore,
        youtubeUrl: String
) : VideoItem<T>(core, youtubeUrl, title, image, author)
