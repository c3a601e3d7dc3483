/*
 * Rx error action logging the topical board magazine event with 0, for home_carousel.
 */
package flipboard.gui

import flipboard.gui.board.BoardActions2
import rx.functions.Action1

object TopicalBoardErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable) {
        BoardActions2.logMagazineEvent("topical_board", 0, "home_carousel")
    }
}
