/*
 * One cookie's name, domain and value, read as a JSON bean.
 */
package flipboard.model

import flipboard.json.JsonBean

data class Cookie (
        val name: String,
        val domain: String,
        val value: String
) : JsonBean()
