/*
 * Handles a failed comment removal by clearing the row's removing state and showing a short error
 * toast built from two string resources.
 */
package flipboard.gui.comments

import flipboard.activities.FlipboardActivity
import flipboard.resources.Resources2
import flipboard.toolbox.Format
import rx.functions.Action1

internal class RemoveCommentErrorHandler<T>(private val holder: CommentViewHolder, private val activity: FlipboardActivity) : Action1<Any?> {
    override fun call(o: Any?) {
        // The argument is cast to Throwable, so a non-Throwable value throws ClassCastException.
        showRemoveError(o as Throwable)
    }

    fun showRemoveError(error: Throwable) {
        holder.setRemoving(false)
        val errorString = activity.getString(Resources2.StringRes.social_error_short_title_format)
        val removeText = activity.getString(Resources2.StringRes.remove_button)
        activity.toast.show(Format.format(errorString, removeText))
    }
}
