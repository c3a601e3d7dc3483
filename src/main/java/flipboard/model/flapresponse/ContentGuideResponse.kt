/*
 * Top-level JsonBean that wraps a mutable, non-null list of ContentGuideGroup entries.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean

class ContentGuideResponse(val groups: MutableList<ContentGuideGroup>) : JsonBean()
