/*
 * Signs in through an external account app in two activity round trips and reports the outcome to
 * the LoginListener. startSignIn opens the app's account screen under signInRequestCode. When that
 * returns OK with the disclaimer agreed, a second request under accessTokenRequestCode asks for an
 * access token plus extra fields. onActivityResult tells the two stages apart only by request
 * code, so the two codes must differ from each other and from any other codes the activity uses.
 * Refusals, failures and cancels map to onSignInFailed or onSignInCancelled, with localized
 * messages where the user must act.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.resources.Resources2
import flipboard.service.ConfigStore
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper

class SamsungSignInHandler(private val signInRequestCode: Int,
                           private val accessTokenRequestCode: Int,
                           private val resultListener: LoginListener): SocialLoginProvider {
    companion object {
        /**
         * Needs both the enableSamsungSso config switch and the com.osp.app.signin package on the
         * device.
         */
        fun isAvailable(context: Context) :Boolean {
            return ConfigStore.getConfig().enableSamsungSso &&
              DisplayUtil.isPackageInstalled(context, "com.osp.app.signin")
        }
    }

    override fun startSignIn(activity: Activity) {
        val intent = Intent()
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        intent.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET")
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        intent.putExtra("OSP_VER", "OSP_02")
        activity.startActivityForResult(intent, signInRequestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == signInRequestCode) {

            when (resultCode) {
                android.app.Activity.RESULT_OK -> {
                    // A missing intent or a missing extra counts as not agreed, since the
                    // comparison is with true.
                    if (data?.getBooleanExtra("is_agree_to_disclaimer", false) == true) {
                        // need to call a new activity to retrieve an access token.
                        val intent: Intent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                        intent.setPackage("com.osp.app.signin")
                        intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                        intent.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET")
                        // Asks the app to return these fields along with the token; api_server_url
                        // is read back in the second stage.
                        intent.putExtra("additional", arrayOf<String>("api_server_url", "auth_server_url", "login_id", "login_id_type"))

                        activity.startActivityForResult(intent, accessTokenRequestCode)

                    } else {
                        resultListener.onSignInFailed("samsung",
                          activity.getString(Resources2.StringRes.samsung_sso_error_need_authorize_flipboard),
                          "need_agree_to_disclaimer")
                    }
                }
                android.app.Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCancelled(AccountHelper.SignInMethod.samsung)
                }
                else -> // Failure Logging In to Samsung Account
                    resultListener.onSignInFailed("samsung",
                      activity.getString(Resources2.StringRes.samsung_sso_error_not_logged_in_samsung),
                      "not_logged_in_to_samsung_account")
            }
            // Every result code for the first stage is handled above, so true is returned
            // whichever branch ran.
            return true

        } else if (requestCode == accessTokenRequestCode) {
            when (resultCode) {
                android.app.Activity.RESULT_OK -> {
                    // Null data gives a null token and so leads to the empty_token failure.
                    val accessToken = data?.getStringExtra("access_token")

                    if (accessToken != null) {
                        // Prefix the api server url with https when it has no scheme.
                        val apiServerUrl = data!!.getStringExtra("api_server_url");
                        val apiUrlModified =
                          if (apiServerUrl == null || apiServerUrl.startsWith("http"))
                              apiServerUrl
                          else
                              "https://" + apiServerUrl;

                        resultListener.onSignInSucceeded("samsung", accessToken, null, apiUrlModified)
                    } else {
                        resultListener.onSignInFailed("samsung", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
                android.app.Activity.RESULT_CANCELED-> {
                    resultListener.onSignInCancelled(AccountHelper.SignInMethod.samsung)
                }
            }
            // A second-stage result other than OK or CANCELED notifies no one, yet it is still
            // reported as handled.
            return true
        }
        return false
    }
}
