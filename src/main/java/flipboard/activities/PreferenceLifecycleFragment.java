/*
 * Publishes each lifecycle callback of a preference screen as a FragmentEvent on a subject, so
 * subscribers can tie work to the fragment's lifecycle. Events for the creating, starting and
 * resuming stages are sent after super runs. Events for the pausing, stopping and destroying
 * stages are sent before super runs, so subscribers react while the fragment is still in that
 * stage.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.trello.rxlifecycle.android.FragmentEvent;

/**
 * A {@link PreferenceFragment} that emits its lifecycle events into a subject.
 */
public class PreferenceLifecycleFragment extends PreferenceFragment {

    /**
     * BehaviorSubject replays the latest event to each new subscriber, so a subscriber that joins
     * late still learns the current stage at once.
     */
    private final rx.subjects.BehaviorSubject<FragmentEvent> lifecycleSubject = rx.subjects.BehaviorSubject.create();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }
}
