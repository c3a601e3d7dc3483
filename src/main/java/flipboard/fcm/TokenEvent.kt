/*
 * Carries a refreshed, possibly null, FCM token to relay subscribers.
 */
package flipboard.fcm

internal class TokenEvent(private val token: String?) : FcmEvent()
