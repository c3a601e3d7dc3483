/*
 * Callback that Observable.notifyObserver invokes with getSource(), the message and an argument.
 */
package flipboard.toolbox;

public interface Observer<E, M, A> {
    void onChanged(E src, M msg, A arg);
}
