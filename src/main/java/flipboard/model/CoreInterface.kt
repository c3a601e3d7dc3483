package flipboard.model

/**
 * T is the type of the wrapped legacy item, which is always there; every other property may be
 * null.
 */
interface CoreInterface<T> {
    val legacyItem: T
    val dateCreated: Long?
    val sourceDomain: String?
    val contentQuality: String?
    val id: String?
    val service: String?
    val displaySize: ValidItem.Size?
}
