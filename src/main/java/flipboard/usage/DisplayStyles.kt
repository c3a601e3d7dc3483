/*
 * Labels a feed item's display style for usage events.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.util.VideoUtil

fun FeedItem.getDisplayStyle(): String {
    // The first match wins, so an item with both isFlipmagItem and isImage true reports magazine.
    return when {
        this.isFlipmagItem -> "magazine"
        this.isImage -> "image"
        this.isVideo -> "video_" + VideoUtil.getVideoTypeName(VideoUtil.getVideoType(this))
        this.isAMP -> "amp_webview"
        else -> "embedded_webview"
    }
}
