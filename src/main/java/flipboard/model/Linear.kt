package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

/**
 * Read from the capitalized JSON keys of VAST.
 */
class Linear(
    @SerializedName("Duration") val duration: String?,
    @SerializedName("MediaFiles") val mediaFiles: List<MediaFile>?,
    @SerializedName("TrackingEvents") val trackingEvents: TrackingEvents?,
    @SerializedName("VideoClicks") val videoClicks: VideoClicks?
) : JsonBean()
