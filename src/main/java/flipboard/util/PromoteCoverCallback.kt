/*
 * Handles the outcome of a request to promote an item to a magazine's cover. Both outcomes log a
 * message and record a change_cover section edit usage event, passing 1 on success and 0 on error
 * as the last argument.
 */
package flipboard.util

import flipboard.gui.board.BoardActions2
import flipboard.service.Flap
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class PromoteCoverCallback(
    private val section: Section,
    private val data: UsageEvent.MethodEventData,
    private val navFrom: String
) : Flap.Callback<Map<String, Any?>> {

    override fun onSuccess(result: Map<String, Any?>) {
        MagazineActions.log.info("item has been successfully promoted to cover - %s", result)
        BoardActions2.logSectionEdit(section, UsageEvent.EventDataType.change_cover, data, navFrom, 1)
    }

    override fun onError(message: String) {
        MagazineActions.log.info("promoting to cover has failed %s", message)
        BoardActions2.logSectionEdit(section, UsageEvent.EventDataType.change_cover, data, navFrom, 0)
    }
}
