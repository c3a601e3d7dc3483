package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

/**
 * Both lists may be null, and so may the entries of creatives.
 */
class VastAd(@SerializedName("Creatives") val creatives: List<Creative?>?, @SerializedName("Impression") val impression: List<String>?) : JsonBean()
