/*
 * Walks a view tree to hand an enabled flag to views that implement KeyValueStore or Predicate. A
 * KeyValueStore view takes the flag and ends that branch. ViewPager and FlipView pass it only to
 * their current page, while other ViewGroups pass it to every child.
 */
package flipboard.flip

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import flipboard.toolbox.listeners.KeyValueStore
import flipboard.toolbox.listeners.Predicate

object ViewTreeHelper {

    /**
     * Passes a flip-enabled flag on to a newly bound view, the same way a change reaches the tree.
     */
    @JvmStatic
    fun testFlipOrModal(view: View?, enabled: Boolean) {
        setEnabledRecursively(view, enabled)
    }

    @JvmStatic
    fun setEnabledRecursively(view: View?, enabled: Boolean) {
        // The subtree below a KeyValueStore view is not visited.
        if (view is KeyValueStore) {
            view.test(enabled)
            return
        }
        (view as? Predicate)?.test(enabled)
        if (view is ViewPager) {
            // Only the child at index currentItem is visited, so off-screen pages keep their old
            // flag.
            setEnabledRecursively(view.getChildAt(view.currentItem), enabled)
        } else if (view is FlipView) {
            setEnabledRecursively(view.getCurrentView(), enabled)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setEnabledRecursively(view.getChildAt(i), enabled)
            }
        }
    }
}
