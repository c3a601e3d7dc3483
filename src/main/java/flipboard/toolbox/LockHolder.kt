package flipboard.toolbox

/**
 * LockHolder is a Singleton lock
 */
object LockHolder {
    /**
     * One process-wide monitor shared by every caller that synchronizes on it.
     */
    val lock = Object()
}
