/*
 * Pairs a nullable list of feed sections with a version number.
 */
package flipboard.io

import flipboard.json.JsonBean
import flipboard.model.FeedSection

class FavoritesWithVersion
    constructor(val value: List<FeedSection>?,
    val version: Int) : JsonBean() {
}
