package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean

/**
 * Read from the capitalized JSON key "Linear".
 */
class Creative (
    @SerializedName("Linear") val linear: Linear?
): JsonBean() {
}
