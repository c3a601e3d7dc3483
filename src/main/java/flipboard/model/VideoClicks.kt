package flipboard.model

import flipboard.json.JsonBean

/**
 * Property names are capitalized like the other VAST beans.
 */
class VideoClicks(val ClickThrough: String?, val ClickTracking: List<String?>?) : JsonBean()
