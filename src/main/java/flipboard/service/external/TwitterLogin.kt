/*
 * Signs a user in through the Twitter SDK and hands the listener an access-token receipt built
 * from a format string. Constructing an instance initializes the SDK once per process through the
 * companion object before the auth client is created. startSignIn launches the authorize flow. The
 * host activity must pass its activity results to onActivityResult so the auth client can complete
 * and call back into startSignIn's callback.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager

/**
 * Helper class for logging in with Twitter and returning the formatted access token to the listener
 */
class TwitterLogin(private val resultListener: LoginListener) : SocialLoginProvider {

    companion object TwitterSdkInitializer {
        private var sdkInitialized = false

        /**
         * Synchronized together with the flag so that concurrent constructions initialize the SDK
         * only once.
         */
        @Synchronized private fun initializeSdk() {
            if (!sdkInitialized) {
                val twitterAuthConfig = TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET")
                val twitterConfig = TwitterConfig.Builder(FlipboardManager.instance.appContext)
                        .twitterAuthConfig(twitterAuthConfig)
                        .build()
                Twitter.initialize(twitterConfig)
                sdkInitialized = true
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this runs before the authClient property
     * below and the SDK is ready when that client is constructed.
     */
    init {
        initializeSdk()
    }

    private val authClient = TwitterAuthClient()

    override fun startSignIn(activity: Activity) {
        authClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val token = session.authToken
                // The format string is filled with token, secret, user id and user name, in that
                // order.
                val receipt = String.format(activity.getString(Resources2.string.sso_access_token_format_twitter), token.token, token.secret, session.userId, session.userName)
                resultListener.onSignInSucceeded("twitter", receipt, null, null)
            }

            override fun failure(exception: TwitterException) {
                // Failure carries the provider name and the exception's message, which may be
                // null.
                resultListener.onSignInFailed("twitter", null, exception.message)
            }
        })
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Only results carrying the auth client's own request code are forwarded; the returned
        // flag tells the caller whether this result was handled.
        val requestTwitter = authClient.requestCode == requestCode
        if (requestTwitter) {
            authClient.onActivityResult(requestCode, resultCode, intent)
        }
        return requestTwitter
    }
}
