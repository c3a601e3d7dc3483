/*
 * Subscriber that drops items and completion, and prints an error's stack trace only while
 * DisplayUtil.isDebug is true.
 */
package flipboard.toolbox.events;

import flipboard.toolbox.DisplayUtil;

import rx.Subscriber;

public class LoggingSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        if (DisplayUtil.isDebug) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNext(T t) {

    }
}
