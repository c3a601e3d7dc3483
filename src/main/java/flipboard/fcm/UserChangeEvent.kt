/*
 * Carries both users and the token after a user change.
 */
package flipboard.fcm

import flipboard.service.User

internal class UserChangeEvent(private val current: User, private val user: User?, private val token: String?) : FcmEvent()
