package flipboard.activities

/**
 * Lists the account login pages, each with an integer index and a usageName string.
 */
enum class AccountLoginPage constructor(val index: Int, val usageName: String) {
    BUTTONS(0,"connect"),
    EMAIL_INPUT(1,"enter_credential"),
    DETAILS_INPUT(2,"create_profile"),
}
