package flipboard.gui.comments.viewholder

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.gui.bindView
import flipboard.gui.comments.HiddenCommentOverflowItem
import flipboard.resources.Resources2

/**
 * A viewholder that represents a [HiddenCommentOverflowItem].
 */
class HiddenCommentsViewHolder : RecyclerView.ViewHolder {
    private val displayMessageTextView: TextView by bindView(this, Resources2.Id.global_commentary_remainder_display_message)
    private val overflowCountTextView: TextView by bindView(this, Resources2.Id.global_commentary_comment_overflow_count)
    private val listener: HiddenCommentsClickListener?

    /**
     * Creates a new instance of this viewholder with the provided [View].
     *
     * @param listener The clickListener to notify clicks to.
     * @param itemView The [View] to attach this clickListener to.
     */
    constructor(listener: HiddenCommentsClickListener?, itemView: View) : super(itemView) {
        this.listener = listener
        // The message never changes per item, so it is set once here instead of on every bind.
        displayMessageTextView.text = itemView.context.resources.getString(Resources2.StringRes.show_hidden_comments)
    }

    /**
     * Bind data to this viewholder.
     */
    fun bind(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        // Shows how many comments are hidden; an empty list shows "0".
        overflowCountTextView.text = hiddenCommentOverflow.hiddenComments.size.toString()
        // Rebound each time so a recycled view reports the item it now shows.
        itemView.setOnClickListener { v ->
            if (listener != null) {
                listener.onHiddenCommentsClicked(hiddenCommentOverflow)
            }
        }
    }

    /**
     * Listens to clicks made on the hidden comments button.
     */
    interface HiddenCommentsClickListener {
        fun onHiddenCommentsClicked(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    companion object {
        /**
         * Layout that view holders of this type should be inflated with.
         */
        @get:LayoutRes
        val overflowLayoutRes: Int
            get() = Resources2.Layout2.commentary_viewholder_comment_overflow
    }
}
