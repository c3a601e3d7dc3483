/*
 * A UserHolder whose forceRefresh flag defaults to false, giving Java a one-argument constructor
 * too.
 */
package flipboard.service

class UserSessionWithFlag @JvmOverloads constructor(user: User, val forceRefresh: Boolean = false) : UserHolder(user)
