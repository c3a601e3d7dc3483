/*
 * A flat JsonBean for one content guide entry, in which every field is nullable except followers,
 * a plain Int with no default.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean
import flipboard.model.Image

class ContentGuideItem(
        val type: String?,
        val service: String?,
        val title: String?,
        val remoteid: String?,
        val image: Image?,
        val authorImage: Image?,
        val description: String?,
        val followers: Int,
        val feedType: String?) : JsonBean()
