package flipboard.gui.comments.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.bindView
import flipboard.model.CommentaryResult
import flipboard.resources.Resources2

/**
 * A view holder for in a global commentary which shows the number of replies that are
 * hidden behind the “show more” button. Clicking on this viewholder should allow
 * users to unhide the hidden comments.
 */
class GlobalCommentOverflowViewHolder : RecyclerView.ViewHolder {
    /**
     * The bound [CommentaryResult.Item] item from the underlying RecyclerView Adapter
     */
    var resultItem: CommentaryResult.Item? = null
        /**
         * Set only by bind, so it is null until the first bind.
         */
        private set
    private val remainderDisplay: TextView by bindView(this, Resources2.Id.global_commentary_comment_overflow_count)
    /**
     * The [ProgressBar] item that appears when user clicks on this view.
     * Intended to notify users that things are loading.
     */
    val progressBar: ProgressBar by bindView(this, Resources2.Id.global_commentary_show_more_progress_bar)
    /**
     * May be null; clicks are then ignored.
     */
    private val listener: OverflowClickListener?

    /**
     * Creates a new [GlobalCommentOverflowViewHolder] with the given [View].
     *
     * @param listener The listener that should be notified whenever this view  is clicked.
     * @param itemView The [View] that will display the data bound to this viewholder.
     */
    constructor(listener: OverflowClickListener?, itemView: View) : super(itemView) {
        this.listener = listener
    }

    /**
     * Binds data to this viewholder.
     *
     * @param resultItem The [CommentaryResult.Item] that this viewholder is bound to.
     * @param remainder  The number of hidden comments that are in this commentary.
     */
    fun bind(resultItem: CommentaryResult.Item, remainder: Int) {
        // Stored before the click listener is set so onOverflowClicked can read the current item
        // from this holder.
        this.resultItem = resultItem
        remainderDisplay.text = remainder.toString()
        // The listener is replaced on every bind, so a recycled holder reports its latest item
        // rather than an earlier one.
        itemView.setOnClickListener { v -> listener?.onOverflowClicked(this@GlobalCommentOverflowViewHolder) }
    }

    /**
     * A listener that should be notified when a user has clicked on this viewholder's view.
     */
    interface OverflowClickListener {
        /**
         * Receives the holder itself, giving access to both resultItem and progressBar.
         */
        fun onOverflowClicked(resultItem: GlobalCommentOverflowViewHolder)
    }
}
