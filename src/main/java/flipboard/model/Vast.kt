package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

/**
 * The JSON keys are capitalized as in VAST; the properties are named in the Kotlin way.
 */
class Vast(@SerializedName("Ad") val ad: VastAd?) : JsonBean()
