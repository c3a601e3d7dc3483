/*
 * Switches a page fragment's whole view tree between enabled and disabled as the page gains or
 * loses focus. A page is active only while it is resumed, its own visibility hint is set, and its
 * parent fragment, if it has one, is visible. setUserVisibleHint makes the switch while the
 * fragment is resumed, and onResume and onPause make it otherwise. The boolean passed to
 * setPageActive and setPageInactive tells which path made the call.
 */
package flipboard.activities;

import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.flip.ViewTreeHelper;
import flipboard.util.Log;

public abstract class PageFragment extends BaseFragment {
    private static final Log log = Log.getLog("pages");
    private final String tag = getClass().getSimpleName();
    /**
     * Starts true so a page whose hint is never set still activates on resume.
     */
    private boolean visible = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                setPageActive(false);
            } else {
                setPageInactive(false);
            }
        }
        // Stored after the switch, so onResume and onPause later use the newest hint.
        visible = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (visible && (parent == null || parent.getUserVisibleHint())) {
            setPageActive(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        if (visible && (parent == null || parent.getUserVisibleHint())) {
            setPageInactive(true);
        }
    }

    public void setPageActive(boolean isResuming) {
        log.debug("> %s , isResuming: %s", tag, isResuming);
        View v = getView();
        if (v != null) {
            ViewTreeHelper.setEnabledRecursively(v, true);
        }
    }

    public void setPageInactive(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", tag, isPausing);
        View v = getView();
        if (v != null) {
            ViewTreeHelper.setEnabledRecursively(v, false);
        }
    }
}
