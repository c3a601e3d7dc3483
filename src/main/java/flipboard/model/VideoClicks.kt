package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

/**
 * Read from the capitalized JSON keys, like the other VAST beans.
 */
class VideoClicks(@SerializedName("ClickThrough") val clickThrough: String?, @SerializedName("ClickTracking") val clickTracking: List<String>?) : JsonBean()
