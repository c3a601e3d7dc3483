package flipboard.model

/**
 * Shared "meta" data of a `ValidItem`.
 */
class ItemCore<T>(
    override val id: String,
    override val legacyItem: T,
    override val service: String?,
    override val dateCreated: Long?,
    override val contentQuality: String,
    override val displaySize: ValidItem.Size?,
    override val sourceDomain: String?
) : CoreInterface<T>
