/*
 * Describes one ad unit from JSON: its type, id and an optional key-value map.
 */
package flipboard.model

import flipboard.json.JsonBean

class AdUnit : JsonBean() {
    var type: String? = null
    var unit_id: String? = null
    var kvs: Map<String, Any>? = null
}
