package flipboard.model

/**
 * Validated FeedSectionLink
 *
 * It contains all the member data it has stated it would have.
 */
open class ValidSectionLink(
        val remoteId: String,
        val type: String = TYPE_UNKNOWN,
        val feedType: String? = null,
        val title: String? = null,
        val description: String? = null,
        val image: ValidImage? = null,
        val service: String? = null,
        val isPrivate: Boolean = false,
        val referringText: String? = null,
        val referringTextLoc: IntArray? = null
) {

    /**
     * Default type used when a section link arrives without one.
     */
    companion object {
        const val TYPE_UNKNOWN = "unknown"
    }
}
