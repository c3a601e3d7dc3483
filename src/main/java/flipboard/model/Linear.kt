package flipboard.model

import flipboard.json.JsonBean

/**
 * Capitalized property names mirror the source keys, so renaming them would break JSON mapping.
 */
class Linear(
    val Duration: String?,
    val MediaFiles: List<MediaFile>?,
    val TrackingEvents: TrackingEvents?,
    val VideoClicks: VideoClicks?
) : JsonBean()
