/*
 * Signs a user in with Google Play Services and reports a server auth code to the LoginListener,
 * while also inheriting the credential helpers of SmartLockHelper. The GoogleApiClient is built on
 * first use with sign-in options whose extra scopes depend on AuthScope, and it is auto-managed by
 * the activity. startSignIn signs out any previous account and launches the sign-in intent under
 * requestCode. onActivityResult must be fed the activity's results; it gives the parent class
 * first chance at them, then decodes the sign-in result and signs out again.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

class GoogleApiHelper(
        activity: FragmentActivity,
        authScope: AuthScope,
        private val requestCode: Int,
        private val resultListener: LoginListener)
: SocialLoginProvider, SmartLockHelper(activity) {

    /**
     * Chooses which extra OAuth scopes createApiClient adds; SignInOnly adds none beyond email and
     * profile.
     */
    enum class AuthScope {
        SignInOnly, // without sign in scopes
        GooglePlus,
        YouTube
    }

    /**
     * Built only on first access, so the auto-managed client is tied to the activity that was
     * passed to the constructor.
     */
    private val apiClient: GoogleApiClient by lazy {
        createApiClient(authScope, activity)
    }

    companion object {
        public fun isAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

    /**
     * Sign out of google sign in account.
     */
    private fun signOut() {
        // Sign-out needs a connected client; until the auto-managed connection is up, this call
        // does nothing.
        if (apiClient.isConnected) {
            Auth.GoogleSignInApi.signOut(apiClient)
        }
    }

    private fun createApiClient(scope: AuthScope, activity: FragmentActivity): GoogleApiClient {
        val signInOptionsBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID", true)

        when (scope) {
            AuthScope.SignInOnly -> {
            }
            AuthScope.GooglePlus -> {
                signInOptionsBuilder.requestScopes(Scope("https://www.googleapis.com/auth/plus.circles.read"),
                        Scope("https://www.googleapis.com/auth/plus.circles.write"),
                        Scope("https://www.googleapis.com/auth/plus.stream.read"),
                        Scope("https://www.googleapis.com/auth/plus.stream.write"))
            }
            AuthScope.YouTube -> {
                signInOptionsBuilder.requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
            }
        }
        val signInOptions = signInOptionsBuilder.build()

        val apiClient = GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build()

        return apiClient
    }


    override fun startSignIn(activity: Activity) {
        signOut() // clean from previous sessions if any.

        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), requestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results that the inherited SmartLockHelper claims are not examined further here.
        if (super.handleActivityResult(requestCode, resultCode, data)) {
            return true
        }

        if (requestCode != this.requestCode) {
            return false // result was not processed
        }
        when (resultCode) {
            android.app.Activity.RESULT_OK -> {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

                // A null or unsuccessful result yields no account, which falls into the
                // empty_token failure below.
                val account = if (result != null && result.isSuccess) result.signInAccount else null
                val accessToken = account?.serverAuthCode
                if (accessToken != null) {
                    // The auth code travels in the accessToken argument, with "authCode" put in
                    // the tokenSecret slot to label it.
                    resultListener.onSignInSucceeded("googleplus", accessToken, "authCode", null)
                } else {
                    resultListener.onSignInFailed("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                }
                signOut()
            }
            android.app.Activity.RESULT_CANCELED -> resultListener.onSignInCancelled(AccountHelper.SignInMethod.google)
        }
        // Any result carrying this helper's request code counts as handled, including codes other
        // than OK and CANCELED, which notify no one.
        return true
    }
}
