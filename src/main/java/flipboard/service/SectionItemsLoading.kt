package flipboard.service

import flipboard.model.FeedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until the section's items kept on disk are read (once), off the main thread.
 */
suspend fun Section.awaitItemsLoaded() {
    // ensureItemsLoaded can block on disk reads, so it runs on the IO dispatcher and the calling
    // thread is never blocked.
    withContext(Dispatchers.IO) {
        ensureItemsLoaded()
    }
}

/**
 * The section's items, after those kept on disk are read.
 */
suspend fun Section.awaitItems(): List<FeedItem> {
    // Without this wait, items could still be missing those kept on disk.
    awaitItemsLoaded()
    return items
}
