package flipboard.util

import flipboard.model.FlapObjectResult
import rx.functions.Func1

/**
 * Extracts the string result of the Flap call and makes sure that it was successful.
 */
internal object FlapResultExtractor : Func1<FlapObjectResult<String>, String> {
    override fun call(stringFlapObjectResult: FlapObjectResult<String>): String {
        return extractResult(stringFlapObjectResult)
    }

    /**
     * Unwraps a Flap result, turning success == false into an exception for the Rx chain.
     */
    private fun extractResult(stringFlapObjectResult: FlapObjectResult<String>): String {
        if (!stringFlapObjectResult.success) {
            throw RuntimeException("Flap returned false")
        }
        // Only reached when success is true.
        return stringFlapObjectResult.result
    }
}
