/*
 * Supplies the current FlipboardUsageManager singleton on demand, so UsageEvent looks it up
 * lazily.
 */
package flipboard.app

import flipboard.toolbox.usage.UsageManager
import flipboard.usage.FlipboardUsageManager
import rx.functions.Func0

internal object UsageManagerProvider : Func0<UsageManager> {
    override fun call(): UsageManager? {
        return FlipboardUsageManager.instance
    }
}
