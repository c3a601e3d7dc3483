/*
 * Turns a list of boards into a board linked to a group magazine: a board whose root topic matches
 * topicRemoteId is reused, otherwise one is created with boardTitle. Either way
 * associateBoardWithMagazine supplies the Observable<Int> that is returned.
 */
package flipboard.gui

import flipboard.gui.board.BoardActions2
import flipboard.gui.section.associateBoardWithMagazine
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import rx.Observable
import rx.functions.Func1

class TopicalBoardCreator(private val topicRemoteId: String, private val magazineSection: Section, private val boardTitle: String?) : Func1<BoardsResponse, Observable<Int>> {
    override fun call(response: BoardsResponse): Observable<Int> {
        val remoteTopicBoard = response.results.firstOrNull {
            it.rootTopic?.remoteid == topicRemoteId
        }
        return if (remoteTopicBoard != null) {
            // reuse the existing board for this topic
            val newBoard = Section(remoteTopicBoard)
            associateBoardWithMagazine(newBoard, magazineSection, topicRemoteId)
        } else {
            // Creation path: the first result becomes the board, then on the main thread a
            // RemoteAdded update is posted, success is logged, addFavorite is started without
            // waiting and the board is linked. Only this path logs errors, via
            // TopicalBoardErrorHandler.
            FlipboardManager.instance.flapClient.client.createBoard(boardTitle, topicRemoteId, listOf(topicRemoteId))
                    .map(FirstBoardMapper)
                    .observeOnMain()
                    .flatMap { newBoard ->
                        FavoritesRepository.sectionUpdates.post(FavoritesRepository.FavoritesUpdate.RemoteAdded(newBoard.remoteId))
                        BoardActions2.logMagazineEvent("topical_board", 1, "home_carousel", newBoard.tocSection)
                        FavoritesRepository.addFavorite(newBoard, "board_creation")
                        .subscribe(EmptySubscriber())
                        associateBoardWithMagazine(newBoard, magazineSection, topicRemoteId)
                    }
                    .doOnError(TopicalBoardErrorHandler)
        }
    }
}
