/*
 * A JsonBean that holds a recommended list and an editorial list of TopicInfo, each of which may
 * be null.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean
import flipboard.model.TopicInfo
import flipboard.toolbox.isNotEmpty

class RecommendedBoards(
        val recommendedResults: List<TopicInfo>?,
        val editorialResults: List<TopicInfo>?) : JsonBean() {

    /**
     * True when isNotEmpty accepts either list; the editorial list is checked only if the
     * recommended one fails.
     */
    fun isValid(): Boolean {
        return isNotEmpty(recommendedResults) || isNotEmpty(editorialResults)
    }
}
