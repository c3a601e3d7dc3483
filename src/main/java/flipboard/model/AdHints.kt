/*
 * Holds the JSON-mapped list of ad units, empty when none arrive.
 */
package flipboard.model

import flipboard.json.JsonBean

class AdHints : JsonBean() {
    var units: List<AdUnit> = emptyList()
}
