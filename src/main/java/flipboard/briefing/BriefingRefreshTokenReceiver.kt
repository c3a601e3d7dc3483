/*
 * Responds to any broadcast by reading the manager's current user and assigning that same value
 * straight back through the user property's setter.
 */
package flipboard.briefing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import flipboard.service.FlipboardManager

class BriefingRefreshTokenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        FlipboardManager.instance.user = FlipboardManager.instance.user
    }
}
