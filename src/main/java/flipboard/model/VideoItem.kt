/*
 * Abstract video item that passes "video" as the first parent argument and forwards
 * AuthorInterface calls to author.
 */
package flipboard.model

abstract class VideoItem<T>(
        core: ItemCore<T>,
        sourceUrl: String,
        val title: String,
        val image: ValidImage?,
        val author: AuthorCore
) : ValidClickableItem<T>("video", core, sourceUrl), AuthorInterface by author
