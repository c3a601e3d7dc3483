package flipboard.toolbox;

import java.util.Arrays;

/**
 * Hash codes combined from several values.
 */
public class HashUtils {

    /** One hash code for all the values, in order. */
    public static int hash(int... values) {
        // Order matters; for example, hash(1, 2) is 994 and hash(2, 1) is 1024.
        return Arrays.hashCode(values);
    }
}
