/*
 * Run for each newly created board: posts a RemoteAdded favorites update with its remote id, then
 * logs the magazine event with 1 and its tocSection.
 */
package flipboard.gui

import flipboard.gui.board.BoardActions2
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import rx.functions.Action1

object NewBoardCreatedHandler : Action1<Section> {
    override fun call(item: Section) {
        FavoritesRepository.sectionUpdates.post(FavoritesRepository.FavoritesUpdate.RemoteAdded(item.remoteId))
        BoardActions2.logMagazineEvent("topical_board", 1, "home_carousel", item.tocSection)
    }
}
