/*
 * Carries a push message's context and data to relay subscribers.
 */
package flipboard.fcm

import android.content.Context

internal class ContextMessageEvent(private val context: Context, private val data: Map<String, String?>) : FcmEvent()
