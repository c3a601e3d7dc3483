/*
 * Holds one count of the given type, with a raw integer and a display string that both default to
 * zero; the companion lists the known type strings.
 */
package flipboard.model

import flipboard.json.JsonBean

class Metric(
    val type: String,
    val displayName: String? = null,
    val raw: Int = 0,
    val value: String = "0"
) : JsonBean() {
    companion object {
        const val TYPE_PLACEHOLDER = "placeholder"
        const val TYPE_ARTICLES = "articles"
        /**
         * Follower and following types differ only by the trailing r, so "follower" and "follow"
         * must not be swapped.
         */
        const val TYPE_FOLLOWERS = "follower"
        const val TYPE_FOLLOWING = "follow"
        const val TYPE_CONTRIBUTORS = "contributors"
        const val TYPE_FAVORITE = "favorite"
        const val TYPE_MAGAZINE_COUNT = "magazineCount"
        const val TYPE_GROUPS_COUNT = "groupCount"
    }
}
