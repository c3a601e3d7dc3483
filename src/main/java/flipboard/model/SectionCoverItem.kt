/*
 * Describes a cover typed sectionCover, delegating author members to its author.
 */
package flipboard.model

data class SectionCoverItem<T>(
    override val core: ItemCore<T>,
    val title: String,
    val image: ValidImage?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>("sectionCover", core), AuthorInterface by author
