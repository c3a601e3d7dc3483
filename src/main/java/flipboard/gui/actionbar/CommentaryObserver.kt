/*
 * Swaps the toolbar's like icon when a feed item's commentary changes, using the item's liked
 * state, and skips the update when the menu has no like item.
 */
package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem

internal class CommentaryObserver(private val toolbar: FLToolbar, private val service: ConfigService) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        val menu = toolbar.menu.findItem(FLToolbar.MENU_ITEM_LIKE)
        if (menu != null) {
            val liked = item.isLiked
            menu.icon = toolbar.likeIcon(service, liked)
        }
    }
}
