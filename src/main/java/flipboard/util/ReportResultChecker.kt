/*
 * Turns an unsuccessful report response into a RuntimeException when called.
 */
package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import rx.functions.Action1

/**
 * Just makes sure that the user report returned success.
 */
internal object ReportResultChecker : Action1<FlipboardBaseResponse> {
    override fun call(flipboardBaseResponse: FlipboardBaseResponse) {
        checkReportResponse(flipboardBaseResponse)
    }

    private fun checkReportResponse(response: FlipboardBaseResponse) {
        // Throwing inside an Rx action sends the error down the stream's error path instead of
        // passing on a normal item.
        if (!response.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
