/*
 * A FlapObjectResult that carries nullable FeedSection results and a version defaulting to 0.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult

class FavoritesResponse(
        val results: List<FeedSection>?,
        val version: Int = 0) : FlapObjectResult<Any>()
