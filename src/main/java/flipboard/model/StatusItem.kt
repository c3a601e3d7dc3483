/*
 * A "status" item carrying text, section links and an optional style. Its four author properties
 * all read through to the wrapped AuthorCore, so author data is held only there.
 */
package flipboard.model

class StatusItem<T>(
        core: ItemCore<T>,
        val sourceUrl: String?,
        val text: String,
        val sectionLinks: List<ValidSectionLink>,
        val author: AuthorCore,
        val style: String?): ValidItem<T>("status", core), AuthorInterface {

    override val authorUsername: String?
        get() = author.authorUsername

    override val authorDisplayName: String?
        get() = author.authorDisplayName

    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink

    override val authorImage: ValidImage?
        get() = author.authorImage
}
