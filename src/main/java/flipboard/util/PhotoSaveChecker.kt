package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigStore

/**
 * Determines if a photo save option should be displayed based on backend and client settings.
 * @return True if photo save option should be displayed otherwise false
 */
fun FeedItem.canSavePhoto(): Boolean {

    // Requires both the item flag and an available image that also allows saving.
    var canSave = availableImage.let { canSaveImage && it != null && it.canSaveImage }

    // An item without a source URL can never be saved.
    val sourceUrl = sourceURL ?: return false
    val sourceUrlDomain = okhttp3.HttpUrl.parse(sourceUrl)?.host()?.toLowerCase()?.removePrefix("www.")
    if (sourceUrlDomain != null) {
        for (domain in ConfigStore.getConfig().photoSaveDomainBlacklist) {
            if (sourceUrlDomain == domain.replaceFirst("www.".toRegex(), "")) {
                canSave = false
                break
            }
        }
    }

    return canSave
}

/**
 * [canSavePhoto] for callers that write PhotoSaveChecker.canSavePhoto(item).
 */
object PhotoSaveChecker {
    @JvmStatic
    fun canSavePhoto(item: FeedItem): Boolean = item.canSavePhoto()
}
