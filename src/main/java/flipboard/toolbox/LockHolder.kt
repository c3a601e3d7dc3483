package flipboard.toolbox

/**
 * LockHolder is a Singleton lock
 */
object LockHolder {
    /**
     * One process-wide monitor shared by every caller that synchronizes on it.
     */
    val lock = Object()

    /** The shared marker object that stands for "no value" in streams that cannot carry null. */
    fun placeholder(): Any = lock
}
