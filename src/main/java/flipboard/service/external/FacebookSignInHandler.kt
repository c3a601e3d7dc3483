/*
 * Runs a sign-in through the Facebook SDK's LoginManager and turns its callback into LoginListener
 * calls. startSignIn registers a callback on this handler's CallbackManager, then asks for read
 * permissions taken from config. The SDK's result reaches that callback only after the hosting
 * activity forwards its onActivityResult here, which feeds the CallbackManager. A token string is
 * reported as success, a missing token or an SDK error as a failure, and a cancel as a cancel.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.ConfigAccessor
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

class FacebookSignInHandler(private val resultListener: LoginListener): SocialLoginProvider {

    private val loginManager: CallbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: Activity) {
        val callback = object: FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                val accessToken = result?.accessToken?.token
                if (accessToken != null) {
                    resultListener.onSignInSucceeded("facebook", accessToken, null, null)
                } else {
                    resultListener.onSignInFailed("facebook", null, UsageEvent.EventDataType.empty_token.name)
                }
            }

            override fun onCancel() {
                resultListener.onSignInCancelled(AccountHelper.SignInMethod.facebook)
            }

            override fun onError(error: FacebookException) {
                resultListener.onSignInFailed("facebook", null, error.message)
            }
        }
        LoginManager.getInstance().registerCallback(loginManager, callback)
        // The config value is split on commas with no trimming, so "a,b" gives ["a","b"] while "a,
        // b" gives ["a"," b"].
        val permissions = ConfigAccessor.getConfig().facebookSingleSignOnReadPermissions.split(',')
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return loginManager.onActivityResult(requestCode, resultCode, data);
    }
}
