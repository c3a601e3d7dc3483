/*
 * A JsonBean that holds the title and url of one link.
 */
package flipboard.model

import flipboard.json.JsonBean

class WebLink(
        val title: String,
        val url: String
) : JsonBean()
