/*
 * Generic one-method listener that is handed a single result of type A.
 */
package flipboard.util;

public interface Callback<A> {
    void onResult(A result);
}
