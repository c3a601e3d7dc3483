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
     * Every lifecycle callback emits its event into this subject so observers can bind to the
     * fragment's lifecycle.
     */
    private final rx.subjects.a_2<FragmentEvent> lifecycleSubject = rx.subjects.a_2.q();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Creation-side events are emitted after super, so observers see the fragment already in
        // that state.
        lifecycleSubject.a(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.a(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.a(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.a(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.a(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        // Teardown-side events are emitted before super, so observers can stop work while the
        // fragment is still in the earlier state.
        lifecycleSubject.a(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.a(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.a(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.a(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.a(FragmentEvent.DETACH);
        super.onDetach();
    }
}
