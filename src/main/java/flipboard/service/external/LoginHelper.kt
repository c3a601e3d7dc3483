/*
 * Holds at most one handler per third-party provider and routes a sign-in request and later
 * activity results to them. The start* methods must be called first: each creates its handler and
 * reports whether that method can be used, with Google and Samsung created only when available.
 * signIn checks the network, picks the handler for the method and starts it. The activity's
 * onActivityResult must then be forwarded to this class so the handler can report to the shared
 * LoginListener. The Google helper also backs credential requests and credential saves.
 */
package flipboard.service.external

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper2

class LoginHelper(private val activity: FlipboardActivity,
                  private val flipboardActivityFlag: Boolean,
                  private val resultListener: LoginListener) {

    private var googleHelper: GoogleApiHelper? = null
    private var facebookHandler: FacebookSignInHandler? = null
    private var twitterHandler: TwitterLogin? = null
    private var samsungHandler: SamsungSignInHandler? = null

    fun startGoogleSignIn(requestCode: Int): Boolean {
        val available = GoogleApiHelper.isAvailable(activity)
        if (available) {
            googleHelper = GoogleApiHelper(activity, GoogleApiHelper.AuthScope.SignInOnly, requestCode, resultListener)
        }
        return available
    }

    fun startFacebookSignIn(): Boolean {
        facebookHandler = FacebookSignInHandler(resultListener)
        return true
    }

    fun startTwitterSignIn(): Boolean {
        twitterHandler = TwitterLogin(resultListener)
        return true
    }

    fun startSamsungSignIn(signInRequestCode: Int, accessTokenRequestCode: Int): Boolean {
        // Samsung needs the constructor flag as well as the config switch and installed app
        // checked by isAvailable; with the flag false, no handler is created.
        val available = flipboardActivityFlag && SamsungSignInHandler.isAvailable(activity)
        if (available) {
            samsungHandler = SamsungSignInHandler(signInRequestCode, accessTokenRequestCode, resultListener)
        }
        return available
    }

    fun signIn(signInMethod: AccountHelper.SignInMethod, connect: Boolean, trackError: Boolean, navFrom: String):Boolean {
        FirstLaunchHelper2.trackConnect(connect, navFrom, signInMethod)
        // Show a "no connection" dialog if we don't have Internet access.
        if (FirstLaunchHelper2.showNoNetworkDialog(activity)) {
            AccountHelper.trackSignInError(UsageEvent.EventDataType.no_network.name, signInMethod, trackError)
            // Returning false means no provider was started; the error is logged against the
            // requested method.
            return false
        }

        val handler: SocialLoginProvider? = when (signInMethod) {
            AccountHelper.SignInMethod.google -> googleHelper
            AccountHelper.SignInMethod.facebook -> facebookHandler
            AccountHelper.SignInMethod.twitter -> twitterHandler
            AccountHelper.SignInMethod.samsung -> samsungHandler
            // The flipboard method, or a provider whose handler was never created, leaves handler
            // null, so no activity is started.
            AccountHelper.SignInMethod.flipboard -> null
        }
        handler?.startSignIn(activity)
        return true
    }

    fun onCredentialRequest(trackError: Boolean, requestCredentialRequest: Int, requestCredentialResolution: Int, credentialResultListener: SmartLockHelper.CredentialResultListener):Boolean {
        val helper = googleHelper
        if (helper != null) {
            if (FirstLaunchHelper2.showNoNetworkDialog(activity)) {
                AccountHelper.trackSignInError(UsageEvent.EventDataType.no_network.name, AccountHelper.SignInMethod.flipboard, trackError)
                // With no network the dialog is shown and true is still returned, so callers treat
                // the request as handled; false means only that no Google helper exists.
                return true
            }
            helper.requestCredentials(activity, requestCredentialRequest, requestCredentialResolution, credentialResultListener)
            return true
        }
        return false
    }

    fun saveCredential(userCredential: AccountHelper.UserCredential?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        val helper = googleHelper
        if (helper != null && userCredential != null) {
            helper.saveCredential(activity, userCredential.email, userCredential.password, requestCode, onCredentialSaveComplete)
        } else {
            onCredentialSaveComplete() // recall callback even if nothing was saved
        }
    }

    /**
     * any stops at the first provider that claims the result, checking Facebook, Google, Twitter,
     * then Samsung, so later handlers never see a result that an earlier one took.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // true when at least one of the subscribers has handled this request.
        return arrayOf<SocialLoginProvider?>(facebookHandler, googleHelper, twitterHandler, samsungHandler)
                .filterNotNull()
                .any { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}
