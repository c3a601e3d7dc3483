package flipboard.toolbox;

/**
 * A simple object that can have "observers" listen on changes to it.
 *
 * <p><pre>
 * public class Foo extends Observable<Foo, String, Foo> {
 *     public void set(String message) {
 *         notifyObservers(message, this);
 *     }
 * }
 * </pre>
 */
@Deprecated
public class Observable<E, M, A> {

    /**
     * Shared by all instances so an empty observer list allocates nothing.
     */
    static final Object[] EMPTY_OBSERVERS = new Object[0];

    /**
     * Replaced whole, never mutated, so readers can iterate a snapshot without locking.
     */
    protected Object[] observers = EMPTY_OBSERVERS;

    public final int observerCount() {
        return observers.length;
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public synchronized void addObserver(Observer<E,M,A> observer) {
        if (observer == null) throw new NullPointerException("null observer");

        Object[] oldObservers = observers;
        Object[] newObservers = new Object[oldObservers.length+1];
        System.arraycopy(oldObservers, 0, newObservers, 0, oldObservers.length);
        newObservers[newObservers.length-1] = observer;
        observers = newObservers;
    }

    @Deprecated
    public synchronized void removeObserver(Observer<E,M,A> observer) {
        if (observer == null) throw new NullPointerException("null observer");

        // Scans from the end; every matching entry is removed, recomputing length after each.
        for (int i = observers.length; --i >= 0;) {
            if (observers[i] == observer) {
                if (observers.length == 1) {
                    observers = EMPTY_OBSERVERS;
                } else {
                    Object[] newObservers = new Object[observers.length-1];
                    System.arraycopy(observers, 0, newObservers, 0, i);
                    int rem = i+1;
                    if (rem < observers.length) {
                        System.arraycopy(observers, rem, newObservers, i, observers.length-rem);
                    }
                    observers = newObservers;
                }
            }
        }
    }

    /** The default implementation of the notification mechanism is to call {@link #notifyObserver}
     * on all the observers, but you can change this behavior safely.
     */
    @Deprecated
    public void notifyObservers(M msg, A arg) {
        // Unsynchronized read of the current array; changes made during notification affect only
        // later calls.
        Object[] copy = observers;
        for (Object observer : copy) {
            notifyObserver((Observer<E, M, A>) observer, msg, arg);
        }
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public void notifyObserver(Observer<E,M,A> observer, M msg, A arg) {
        if (observer != null) {
            observer.onChanged(getSource(), msg, arg);
        }
    }

    /** This defines the source of notifications. Override to change the source to something else. */
    public E getSource() {
        // Unchecked; callers must make E match the subclass or override this.
        return (E)this;
    }

    public static class ValueObservable<E, M, A> extends Observable<E, M, A> {

        public ValueObservable(E value) {
            this.value = value;
        }

        final E value;

        @Override
        public E getSource() {
            return value;
        }

    }
}
