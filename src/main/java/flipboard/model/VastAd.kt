package flipboard.model

import flipboard.json.JsonBean

/**
 * Both lists and their entries may be null.
 */
class VastAd(val Creatives: List<Creative?>?, val Impression: List<String?>?) : JsonBean()
