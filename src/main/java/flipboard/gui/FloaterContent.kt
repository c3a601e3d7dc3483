package flipboard.gui

import android.view.View

/**
 * Content shown inside a floater, which can be dismissed and given a caption.
 */
interface FloaterContent {
    /**
     * Provides the view of this content
     * @return The view
     */
    val view: View

    fun onDismiss()

    fun setCaption(captionText: String?)
}
