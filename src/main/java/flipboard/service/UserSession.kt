/*
 * A UserHolder for a User, adding no state of its own.
 */
package flipboard.service

class UserSession(user: User) : UserHolder(user)
