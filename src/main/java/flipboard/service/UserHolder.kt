package flipboard.service

/**
 * The private constructor means only classes declared inside this one can subclass it.
 */
abstract class UserHolder private constructor(
    val user: User,
)
