/*
 * Unregisters the activity's receivers when invoked; the activity must be a SectionActivity, or
 * the cast throws ClassCastException.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity

internal class SectionRefreshAction(private val activity: FlipboardActivity) : () -> Unit {
    override fun invoke() {
        (activity as SectionActivity).unregisterReceivers()
    }
}
