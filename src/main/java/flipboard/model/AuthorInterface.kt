package flipboard.model

/**
 * The author of an item: name, profile link, avatar and user name, each possibly absent.
 */
interface AuthorInterface {
    /**
     * Each of these may be null independently of the others.
     */
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}
