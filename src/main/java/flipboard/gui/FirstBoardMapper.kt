/*
 * Maps a boards response to a Section of its first result; empty results make first() throw.
 */
package flipboard.gui

import flipboard.model.BoardsResponse
import flipboard.service.Section
import rx.functions.Func1

object FirstBoardMapper : Func1<BoardsResponse, Section> {
    override fun call(boardsResponse: BoardsResponse): Section = Section(boardsResponse.results.first())
}
