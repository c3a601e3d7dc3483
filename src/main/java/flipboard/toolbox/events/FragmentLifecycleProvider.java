/*
 * Supplies an Rx stream of fragment lifecycle events for LifecycleBindings.
 */
package flipboard.toolbox.events;

import com.trello.rxlifecycle.android.FragmentEvent;

import rx.Observable;

public interface FragmentLifecycleProvider {
    Observable<FragmentEvent> fragmentLifecycle();
}
