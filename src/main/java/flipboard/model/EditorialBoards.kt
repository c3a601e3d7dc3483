/*
 * Wraps a nullable list of topic boards read from JSON.
 */
package flipboard.model

import flipboard.json.JsonBean

class EditorialBoards(
		val boards: List<TopicInfo>?
) : JsonBean()
