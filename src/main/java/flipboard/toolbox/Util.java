package flipboard.toolbox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of static utility methods.
 */
public class Util {
    public static String sha1(String in) {
        try {
            // Uses the platform default charset, so the digest can differ across devices for
            // non-ASCII input.
            byte[] buf = in.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(buf, 0, buf.length);
            buf = md.digest();
            // Five big-endian ints cover the 20-byte digest as 40 lowercase hex digits.
            return Format.format("%08x%08x%08x%08x%08x",
                    readInt(buf, 0), readInt(buf, 4), readInt(buf, 8), readInt(buf, 12), readInt(buf, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA1: " + e.getMessage());
        }
    }

    public static int readInt(byte[] buf, int offset) {
        // Masking with 0xFF stops sign extension, so byte 0x80 adds 128, not -128.
        return ((buf[offset] & 0xFF) << 24) + ((buf[offset+1] & 0xFF) << 16) +
                ((buf[offset+2] & 0xFF) << 8) + (buf[offset+3] & 0xFF);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean deleteRecursively(File dir) {
        // Contents go first because File.delete fails on a non-empty directory.
        Util.deleteContents(dir);
        return dir != null && dir.delete();
    }

    public static void deleteContents(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            // listFiles returns null if the directory cannot be read, which would throw here.
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
    }

    public static boolean equal(Object a, Object b) {
        return (a == null ? b == null : a.equals(b));
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /** Case-insensitive comparison that skips over spaces where the strings differ. */
    public static boolean equalsIgnoringSpaces(String a, String b) {
        int alen = a.length();
        int blen = b.length();

        int ai, bi;

        // Each step advances both indices, then backs one off when its side holds an unmatched
        // space.
        for (ai = bi = 0; ai < alen && bi < blen;) {
            char anext = a.charAt(ai++);
            char bnext = b.charAt(bi++);

            if (anext == bnext)
                continue;

            if (anext == ' ') {
                bi--;
                continue;
            }

            if (bnext == ' ') {
                ai--;
                continue;
            }

            if (Character.toLowerCase(anext) != Character.toLowerCase(bnext))
                return false;
        }
        // Both strings must be fully used, so trailing spaces on only one side make this false.
        return (ai == alen && bi == blen);
    }

    /** Produces a human readable string in K, M, G, T where K is defined as k */
    public static String formatSize(long size) {
        // Each unit shows one decimal below ten of it, e.g. 1536 gives "1.5KB"; kilobytes keep the
        // decimal up to 100K.
        if (size >= (10 * k * k * k * k)) {
            return Format.format("%dTB", size / (k * k * k * k));
        } else if (size >= (k * k * k * k)) {
            return Format.format("%.1fTB", (float) size / (float) (k * k * k * k));
        } else if (size >= (10 * k * k * k)) {
            return Format.format("%dGB", size / (k * k * k));
        } else if (size >= (k * k * k)) {
            return Format.format("%.1fGB", (float) size / (float) (k * k * k));
        } else if (size >= 10 * k * k) {
            return Format.format("%dMB", size / (k * k));
        } else if (size >= k * k) {
            return Format.format("%.1fMB", (float) size / (float) (k * k));
        } else if (size >= 100 * k) {
            return Format.format("%dKB", size / k);
        } else if (size >= k) {
            return Format.format("%.1fKB", (float) size / (float) k);
        } else if (size == 0) {
            return "0";
        } else {
            return Format.format("%d", size);
        }
    }

    private static final long k = 1024;

    /** Twice the highest one bit of (i - 1); the next power of two for values above 1. */
    public static int nextPowerOfTwo(int i) {
        // 5 gives 8 and 8 stays 8; 1 and 0 both give 0, and values above 2^30 overflow.
        return Integer.highestOneBit(i - 1) << 1;
    }

    /** Return an ellipsized version of this string, with spaces if possible. */
    public static String ellipsize(String s, int max) {
        if (s != null && s.length() >= max) {
            int space = s.lastIndexOf(' ', max);
            String ellipsis = "\u2026";
            // Breaks at a space only if it lies in the back half and leaves room for the ellipsis.
            if (space >= max / 2 && space + 3 < max) { // don't split the last word if it's too short
                return s.substring(0, space) + ellipsis;
            } else {
                // Assumes max is at least 3, or substring throws.
                return s.substring(0, max - 3) + ellipsis;
            }
        }
        return s;
    }

    /** Capitalize the first letter of the string if there is one. */
    public static String capitalize(String s) {
        if (s != null && s.length() > 0) {
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }
        return s;
    }

    /** Clamp a given value to a given range. Like clamp(v, min, max), but protects against
     * being passed the values out of order.  Calling this method guarantees that v is between
     * low and high, by swapping if necessary.
     * @param v Value to clamp
     * @param low Lower bound of range
     * @param high Upper bound of range
     * @return v clamped between low and high.
     */
    public static float clamp(float v, float low, float high) {
        // If low equals high, or either is NaN, the swap still leaves a defined pair.
        if (!(low < high)) { float f = high; high = low; low = f; }
        return Math.max(low, Math.min(v, high));
    }

    /** Clamp a given value to a given range. Like clamp(v, min, max), but protects against
     * being passed the values out of order.  Calling this method guarantees that v is between
     * low and high, by swapping if necessary.
     * @param v Value to clamp
     * @param low Lower bound of range
     * @param high Upper bound of range
     * @return v clamped between low and high.
     */
    public static int clamp(int v, int low, int high) {
        if (!(low < high)) { int i = high; high = low; low = i; }
        return Math.max(low, Math.min(v, high));
    }

    public static String toPrettyJson(Object obj) {
        return formatJson(obj.toString());
    }

    public static String formatJson(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // Indents by 8 and undoes the escaped slashes JSONObject writes; on bad JSON the input
            // is returned unchanged.
            json = jo.toString(8).replaceAll("\\\\/", "/");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static int max(int... args) {
        // With no arguments this returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int arg : args) {
            max = Math.max(max, arg);
        }
        return max;
    }

    /** A shortcut for:
     * <pre>
     *     Arrays.asList(arg, arg, arg);
     * </pre>
     * Whenever you see this you can instead write:
     * <pre>
     *     listOf(arg, arg, arg);
     * </pre>
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... arg) {
        if (arg == null || arg.length == 0) {
            return Collections.emptyList();
        } else if (arg.length == 1) {
            // Zero and one elements get immutable shared lists; more share the caller's array.
            return Collections.singletonList(arg[0]);
        } else {
            return new ArrayBackedList<>(arg);
        }
    }

    public static long sizeOf(File file) {
        long size = 0;
        if (file != null) {
            if (file.isDirectory()) {
                // Null on unreadable directories, which would throw in the loop.
                File[] children = file.listFiles();
                for (File child : children) {
                    size += sizeOf(child);
                }
            } else {
                size += file.length();
            }
        }
        return size;
    }

    public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
        if (map.containsKey(key)) {
            // A stored null throws on unboxing; a value of another type throws ClassCastException.
            return (Boolean) map.get(key);
        } else {
            return defaultValue;
        }
    }

    public static String getString(Map<String, Object> map, String key, String defaultValue) {
        if (map.containsKey(key)) {
            return (String) map.get(key);
        } else {
            return defaultValue;
        }
    }

    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }
}
