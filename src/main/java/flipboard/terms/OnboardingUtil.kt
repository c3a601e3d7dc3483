package flipboard.terms

import flipboard.service.User
import flipboard.service.UserHolder
import rx.Observable

/**
 * Gives onboarding screens a stream of changes to the user, so they can redraw what they show of
 * the user.
 */
object OnboardingUtil {
    /**
     * One provider for the whole process, so every onboarding screen shares the same instance.
     */
    private val provider = UserChangesProvider()

    fun getProvider(): UserChangesProvider = provider

    class UserChangesProvider {
        /**
         * The user-wide update relay, which outlives any one User object.
         */
        fun userChanges(): Observable<UserHolder> = User.updateBus.events()
    }
}
