/*
 * Drives the phone's home screen through its bottom navigation bar and checks that the page
 * flipper follows the tapped tab. The run is kept in a field so the @After hook can stop it even
 * when an assertion fails first.
 */
package flipboard.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;

/** The phone's home shell; the tablet's home ends FirstLaunchJobsTest's tablet run. */
@RunWith(AppTestRunner.class)
public class HomeJobsTest {
    /**
     * Null until a test launches, so stop() skips it then.
     */
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Five tabs under home; a tap shows its page, a tap on the shown tab keeps it, back from
     * another tab returns to home.
     */
    @Test
    public void bottomNavSwitchesTabs() throws Exception {
        run = AppRun.withServer().launch().toHome();
        Activity home = run.current();
        assertTrue(String.valueOf(home), home instanceof HomeCarouselActivity);
        ViewGroup tabs = home.findViewById(R.id.bottom_nav_ui_bottom_nav);
        ViewFlipper pages = home.findViewById(R.id.bottom_nav_ui_view_flipper);
        assertEquals(5, tabs.getChildCount());
        assertEquals(0, pages.getDisplayedChild());
        // Tabs 1 to 4 are tapped in order; tab 0 is the start page, so each step also checks that
        // its indicator went off.
        for (int tab = 1; tab < 5; tab++) {
            tabs.getChildAt(tab).performClick();
            run.settle();
            assertEquals(tab, pages.getDisplayedChild());
            assertTrue(tabs.getChildAt(tab).findViewById(R.id.bottom_nav_view_bottom_line).isShown());
            assertFalse(tabs.getChildAt(0).findViewById(R.id.bottom_nav_view_bottom_line).isShown());
        }
        // Tab 4 is already shown after the loop, so this tap must leave page 4 in place.
        tabs.getChildAt(4).performClick();
        run.settle();
        assertEquals(4, pages.getDisplayedChild());
        // Back from another tab returns to page 0 instead of finishing the activity.
        home.onBackPressed();
        run.settle();
        assertEquals(0, pages.getDisplayedChild());
        assertFalse(home.isFinishing());
    }
}
