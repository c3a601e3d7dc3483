/*
 * Describes a clickable item typed section, carrying a section link, optional feed type and image,
 * and delegating author members.
 */
package flipboard.model

class SectionLinkItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    val author: AuthorCore
) : ValidClickableItem<T>("section", core, sourceUrl), AuthorInterface by author
