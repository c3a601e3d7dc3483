/*
 * Rx predicate that accepts only the activity DESTROY lifecycle event, shared through one
 * companion instance.
 */
package flipboard.gui.board

import com.trello.rxlifecycle.android.ActivityEvent

import rx.functions.Func1

internal class ActivityDestroyFilter : Func1<ActivityEvent, Boolean> {
    override fun call(event: ActivityEvent?) = event == ActivityEvent.DESTROY

    companion object {
        val instance = ActivityDestroyFilter()
    }
}
