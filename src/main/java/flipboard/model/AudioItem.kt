/*
 * An audio item typed "audio" that requires a media URL. It answers AuthorInterface calls by
 * delegating to author.
 */
package flipboard.model

class AudioItem<T>(
        core: ItemCore<T>,
        val author: AuthorCore,
        val mediaUrl: String,
        val title: String?,
        val artist: String?,
        val postedBy: String?,
        val description: String?,
        val albumArtImage: ValidImage?) : ValidItem<T>("audio", core), AuthorInterface by author
