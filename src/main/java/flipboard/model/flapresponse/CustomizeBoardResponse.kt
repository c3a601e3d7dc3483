/*
 * A JsonBean that carries a read-only, non-null list of TopicGroup entries.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean

class CustomizeBoardResponse(val groups: List<TopicGroup>) : JsonBean()
