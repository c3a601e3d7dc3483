/*
 * Forwards Firebase token refreshes to FcmManager for re-registration.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceIdService

class FlipboardFcmInstanceIDService : FirebaseInstanceIdService() {
  override fun onTokenRefresh() {
    FcmManager.onNewToken()
  }
}
