/*
 * Builds RxJava transformers, applied with compose(), that cut off an upstream subscription at a
 * lifecycle point of an activity, a fragment or a View.
 */
package flipboard.toolbox.events;

import android.view.View;

import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.FragmentEvent;

import rx.Observable;

public class LifecycleBindings {
    public static <T> Observable.Transformer<T, T> bindUntilActivityDestroy(ActivityLifecycleProvider provider) {
        // Emissions pass until the provider's stream emits DESTROY; earlier events such as PAUSE
        // do not stop them.
        return com.trello.rxlifecycle.RxLifecycle.bindUntilEvent(provider.activityLifecycle(), ActivityEvent.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindUntilFragmentDestroy(FragmentLifecycleProvider provider) {
        return com.trello.rxlifecycle.RxLifecycle.bindUntilEvent(provider.fragmentLifecycle(), FragmentEvent.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindUntilViewDestroy(View v) {
        // Ties the stream to the view, ending it when the view detaches from its window.
        return com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(v);
    }
}
