package flipboard.service

/**
 * Sealed, so only classes of this package can subclass it.
 */
sealed class UserHolder(
    val user: User,
)
