package flipboard.model

import flipboard.json.JsonBean

/**
 * Property names keep their capitalized spelling, presumably to match the JSON keys.
 */
class Vast(val Ad: VastAd?) : JsonBean()
