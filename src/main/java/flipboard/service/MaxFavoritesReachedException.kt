package flipboard.service

/**
 * Raised when the server refuses to add a favorite because the user's favorites list is full.
 */
class MaxFavoritesReachedException : RuntimeException("Maximum number of favorites reached")
