/*
 * Single-method test that maps a boolean input to a boolean result.
 */
package flipboard.toolbox.listeners;

public interface Predicate {
    boolean test(boolean value);
}
