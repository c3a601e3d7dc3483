/*
 * Default shouldHide filter for BagBoardPresenter that keeps every section.
 */
package flipboard.bagBoard

import flipboard.service.Section

object HideNothingFilter : (Section) -> Boolean {
    override fun invoke(section: Section): Boolean {
        return false
    }
}
