package flipboard.model

/**
 * The article part of a post: title, excerpt, AMP link, images and videos.
 */
interface PostItemInterface<T> {
    /**
     * title is never null; the other fields may be.
     */
    val title: String
    val excerpt: String?
    val ampUrl: String?
    val images: List<ValidImage>?
    val videos: List<VideoItem<T>>?
}
