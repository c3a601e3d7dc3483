/*
 * Ties a commentary observer to a view's window attachment: it is added to the feed item on attach
 * and removed on detach, so registration lasts from attach until detach.
 */
package flipboard.gui.actionbar

import android.view.View
import flipboard.model.FeedItem

internal class CommentaryObserverAttacher(private val item: FeedItem, private val observer: CommentaryObserver) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        item.addObserver(observer)
    }

    override fun onViewDetachedFromWindow(view: View) {
        item.removeObserver(observer)
    }
}
