/*
 * A JSON response wrapping a list of TocSection results, empty by default.
 */
package flipboard.model

import flipboard.json.JsonBean

class BoardsResponse(val results: List<TocSection> = emptyList()) : JsonBean()
