/*
 * Pulls the media files, click-through URL and tracking lists from the first creative's linear
 * element of a parsed VAST document, returning null wherever any step of that path is absent.
 */
package flipboard.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

object VastParser {
@JvmStatic
fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

@JvmStatic
fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    // Only files whose type contains mp4 count, a null type excluded; the widest wins, and null
    // means none matched.
    return mediaFiles
            ?.filter {
                it.type?.contains("mp4") ?: false
            }
            ?.maxByOrNull { it.width }
}

@JvmStatic
fun getClickThrough(vast: Vast?): String? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

@JvmStatic
fun getTracking(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

@JvmStatic
fun getClickTracking(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}
}
