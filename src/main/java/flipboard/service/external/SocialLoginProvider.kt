package flipboard.service.external

import android.app.Activity
import android.content.Intent

/**
 * Third party sign in provider.
 * Handles results from an activity that was started from startSignIn()
 */

interface SocialLoginProvider {

    /**
     * Show third party login activity. The result will be sent to the [LoginListener].
     */
    fun startSignIn(activity: Activity)

    /**
     * Handle activity results of third party SDKs.
     * @return true if result has been handled, false otherwise.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
