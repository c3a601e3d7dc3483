/*
 * Result of an email check, where valid defaults to false and errorcode can be compared against
 * the two companion constants.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean

class CheckEmailResponse(
        val valid: Boolean = false,
        val errorcode: Int) : JsonBean() {

    companion object {
        const val ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
        const val ERRORCODE_INVALID_EMAIL_ADDRESS = 3108
    }
}
