package flipboard.toolbox

import android.app.Activity
import flipboard.toolbox.events.EventRelay
import rx.Observable

/*
 * Class for tracking the state of the application's activities.
 *
 * Via [events] listeners can observe when the app comes to the foreground
 * and when all of its activities go to the background.
 */
object ActivityTracker {
    /** The tracker itself, for Java callers. */
    @JvmField val instance: ActivityTracker = this

    /**
     * Counts started activities plus callers of incrementWithoutActivity; zero means the app is in
     * the background.
     */
    private var activityCount = 0
    private val eventRelay = EventRelay<ActivityEvent>()

    // Returns true only for the first started activity, i.e. when the app comes to the foreground.
    fun onActivityStarted(activity: Activity): Boolean {
        var isNew = false
        if (activityCount == 0) {
            isNew = true
            emitStarted(activity)
        }
        // Incremented after the check so the started event fires only on the zero-to-one
        // transition.
        activityCount++
        return isNew
    }

    /**
     * Holds the app in the foreground without an activity; the started event carries a null
     * activity.
     */
    fun incrementWithoutActivity() {
        if (activityCount == 0) {
            emitStarted(null)
        }
        activityCount++
    }

    private fun emitStarted(activity: Activity?) {
        eventRelay.post(ActivityEvent.ActivityStarted(activity))
    }

    @Synchronized fun onActivityStopped(activity: Activity): Boolean {
        // Decremented before the check so the stopped event fires only on the one-to-zero
        // transition.
        activityCount--
        var isStopping = false
        if (activityCount == 0) {
            isStopping = true
            emitStopped(activity)
        }
        return isStopping
    }

    // Decrements the count after a delay and emits a stop event if it drops to zero.
    fun scheduleDecrement() {
        // The 300 ms delay lets an activity starting in the meantime raise the count first, so no
        // stop event is emitted in between.
        DisplayUtil.postDelayed(300L) {
            activityCount--
            if (activityCount == 0) {
                emitStopped(null)
            }
        }
    }

    private fun emitStopped(activity: Activity?) {
        eventRelay.post(ActivityEvent.ActivityStopped(activity))
    }

    /**
     * True while any activity or incrementWithoutActivity hold is counted.
     */
    val isActive get () = activityCount != 0

    val events : Observable<ActivityEvent> get () = eventRelay.events()

    /**
     * The activity is null for events raised by incrementWithoutActivity or scheduleDecrement.
     */
    sealed class ActivityEvent(val activity: Activity?) {
        class ActivityStarted(activity: Activity?) : ActivityEvent(activity)
        class ActivityStopped(activity: Activity?) : ActivityEvent(activity)
    }
}
