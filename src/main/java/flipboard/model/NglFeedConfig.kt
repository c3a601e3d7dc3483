/*
 * Holds feed display options: remote IDs, optional header fields and layout flags, so an empty
 * instance has no IDs, no header values and every flag false.
 */
package flipboard.model

import flipboard.json.JsonBean

class NglFeedConfig(
        val remoteIds: List<String> = emptyList(),
        val headerImageURL: String? = null,
        val headerAuthorRemoteId: String? = null,
        val headerAuthorAvatarURL: String? = null,
        val headerAuthorName: String? = null,
        val headerDescription: String? = null,
        val hideHeaderBrackets: Boolean = false,
        val numberFirst10Items: Boolean = false,
        val firstItemOfGroupLarge: Boolean = false,
        val hideLastItemInFeed: Boolean = false

) : JsonBean()
