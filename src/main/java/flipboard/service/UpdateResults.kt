/*
 * Holds a discovered revision number and whether a new user ID appeared.
 */
package flipboard.service

data class UpdateResults(
    var discoveredNewRevision: Int = 0,
    var foundNewUserId: Boolean = false,
)
