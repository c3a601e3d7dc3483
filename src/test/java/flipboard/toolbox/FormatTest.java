/*
 * Checks Format.format against printf-style patterns: grouping, explicit and star-given arguments,
 * padding, hex and char conversions, rounding, and the text shown for absent or null arguments.
 */
package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatTest {
    @Test
    public void groupsThousandsAndIndexesArguments() {
        assertEquals("9876 items, 9,876 total", Format.format("%d items, %1$,d total", 9876));
    }

    @Test
    public void padsAndConvertsLikePrintf() {
        // %*d takes its width 5 from the argument list ahead of the value 7, so five arguments
        // fill four conversions.
        assertEquals("[   42|42   |00042|    7]", Format.format("[%5d|%-5d|%05d|%*d]", 42, 42, 42, 5, 7));
        assertEquals("ffffffff FF A 100%", Format.format("%x %X %c %d%%", -1, 255, 65, 100));
        // an explicit index leaves the next plain argument where it was
        assertEquals("b a a b", Format.format("%2$s %1$s %s %s", "a", "b"));
    }

    @Test
    public void printsWholeNumbersSignsAndRoundedFractions() {
        // The sign of -42 goes ahead of the zero padding, giving -0042, and 2.96 rounds up to 3.0
        // at one decimal place.
        assertEquals("1000 -0042 3.0", Format.format("%d %05d %.1f", new java.math.BigInteger("1000"), -42, 2.96));
    }

    @Test
    public void missingArgumentsShowAsPlaceholders() {
        // A conversion with no argument left prints ??? instead of throwing.
        assertEquals("a and ???", Format.format("%s and %s", "a"));
        assertEquals("null", Format.format("%s", (Object) null));
    }
}
