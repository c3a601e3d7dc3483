package flipboard.util

import flipboard.service.Section
import rx.functions.Action0

/**
 * Toggles whether the section's author is blocked.
 */
internal class ToggleSectionAction(private val section: Section) : Action0 {
    /**
     * Each call flips the flag, so two calls restore the previous state.
     */
    override fun call() {
        section.isBlockingAuthor = !section.isBlockingAuthor
    }
}
