package flipboard.model

import flipboard.json.JsonBean

/**
 * The property name Linear keeps its capital letter, matching its JSON key.
 */
class Creative (
    val Linear: Linear?
): JsonBean() {
}
