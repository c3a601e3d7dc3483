/*
 * Observer that silently ignores every item, completion and error it receives.
 */
package flipboard.toolbox.events;

import rx.Observer;

public class EmptySubscriber<T> implements Observer<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
