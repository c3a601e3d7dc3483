package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

/**
 * Read from the serialized key "Tracking"; the list may be null.
 */
class TrackingEvents(@SerializedName("Tracking") val tracking: List<Tracking>?): JsonBean()
