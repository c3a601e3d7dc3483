/*
 * Supplies an Rx stream of activity lifecycle events for LifecycleBindings.
 */
package flipboard.toolbox.events;

import com.trello.rxlifecycle.android.ActivityEvent;

import rx.Observable;

public interface ActivityLifecycleProvider {
    Observable<ActivityEvent> activityLifecycle();
}
