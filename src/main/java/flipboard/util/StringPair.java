/*
 * Holds two strings in public final fields set once by the constructor, which accepts null for
 * either.
 */
package flipboard.util;

/**
 * Immutable pair of strings.
 */
public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
