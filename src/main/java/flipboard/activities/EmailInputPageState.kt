/*
 * Gives each stage of the email account flow the three string resources its page shows: header,
 * subheader and button text. The login-only and password-login stages share the sign-in header and
 * subheader. The password-signup stage uses the create-account title for both its header and its
 * button.
 */
package flipboard.activities

import flipboard.resources.R

enum class EmailInputPageState constructor(val headerTextResId: Int,
                                           val subheaderTextResId: Int,
                                           val buttonTextResId: Int) {
    INPUT_EMAIL(R.string.first_launch_cover_title, R.string.fl_account_login_or_signup, R.string.next_button),
    INPUT_EMAIL_LOGIN_ONLY(R.string.first_launch_cover_page_sign_in, R.string.fl_account_login_subheader, R.string.next_button),
    INPUT_PASSWORD_LOGIN(R.string.first_launch_cover_page_sign_in, R.string.fl_account_login_subheader, R.string.first_launch_cover_page_sign_in),
    INPUT_PASSWORD_SIGNUP(R.string.fl_account_create_button_title, R.string.fl_account_signup_subheader, R.string.fl_account_create_button_title),
}
