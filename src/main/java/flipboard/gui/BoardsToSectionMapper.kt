/*
 * Maps a boards response to a Section built from its first result; first() throws on empty
 * results.
 */
package flipboard.gui

import flipboard.model.BoardsResponse
import flipboard.service.Section
import rx.functions.Func1

internal object BoardsToSectionMapper : Func1<BoardsResponse, Section> {
    override fun call(boardsResponse: BoardsResponse): Section = Section(boardsResponse.results.first())
}
