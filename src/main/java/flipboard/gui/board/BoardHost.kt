/*
 * Contract a board's host implements for loading state, extras, refreshing, being shown and feed
 * items.
 */
package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem

interface BoardHost {
    fun setLoadingState(refresh:Boolean, clear:Boolean)
    fun getExtras():Bundle?
    fun refresh()
    fun onBoardShown()
    fun isEmpty2():Boolean
    fun getFeedItems():List<FeedItem>?
}
