package flipboard.service.external

import flipboard.util.AccountHelper

/**
 * Third party sign in subscriber.
 * Single interface for all third party sign in providers.
 */
interface LoginListener {
    /**
     * tokenSecret and apiServerUrl may be null; only some providers have a value to pass.
     */
    fun onSignInSucceeded(provider: String, accessToken: String, tokenSecret: String?, apiServerUrl: String?)
    fun onSignInFailed(provider: String, apiServerUrl: String?, errorMessage: String?)
    fun onSignInCancelled(signInMethod: AccountHelper.SignInMethod)
}
