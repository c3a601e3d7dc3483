/*
 * A titled group of TopicInfo subsections, where subsections defaults to an empty list.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean
import flipboard.model.TopicInfo

class TopicGroup(
        val title: String?,
        val subsections: List<TopicInfo> = listOf()) : JsonBean()
