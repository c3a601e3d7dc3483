package flipboard.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    // Only the first creative's linear part is read; any null link in the chain yields null.
    return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    return mediaFiles
            ?.filter {
                // A file whose type is null is excluded rather than treated as a match.
                it.type?.contains("mp4") ?: false
            }
            ?.maxBy { it.width }
}

fun getClickThrough(vast: Vast?): String? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun getTracking(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun getClickTracking(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}
