package flipboard.toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatTest {
    @Test
    public void groupsThousandsAndIndexesArguments() {
        assertEquals("9876 items, 9,876 total", Format.format("%d items, %1$,d total", 9876));
    }
}
