/*
 * Passes only UserSessionWithFlag events from the user update stream; a null event or any other
 * type is dropped.
 */
package flipboard.gui.personal

import flipboard.service.UserHolder
import flipboard.service.UserSessionWithFlag
import rx.functions.Func1

internal object SectionsChangedFilter : Func1<UserHolder, Boolean> {
    override fun call(event: UserHolder?): Boolean {
        return event is UserSessionWithFlag
    }
}
