/*
 * A data class holding the four author fields, so equality compares all four values.
 */
package flipboard.model

@Suppress("CanBeParameter")
data class AuthorCore(
        override val authorDisplayName: String?,
        override val authorSectionLink: ValidSectionLink?,
        override val authorImage: ValidImage?,
        override val authorUsername: String?) : AuthorInterface
