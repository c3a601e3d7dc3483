package flipboard.fcm

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import flipboard.app.CoreInitializer

class FlipboardFcmMessagingService : FirebaseMessagingService() {
  /**
   * Messages can arrive before the app has started, so the core is initialised first, and on the
   * main thread.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // Set up the core on the main thread before the message is handled
    Handler(Looper.getMainLooper()).post {
      CoreInitializer.initialize(this@FlipboardFcmMessagingService as Context)
      FcmManager.handleMessage(this@FlipboardFcmMessagingService as Context, remoteMessage.getData())
    }
  }
}
