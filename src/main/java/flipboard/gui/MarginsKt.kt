/*
 * Sets relative margins, then resolves them into left and right margins for the params' stored
 * layout direction.
 */
package flipboard.gui

import android.view.ViewGroup

fun ViewGroup.MarginLayoutParams.applyMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    resolveLayoutDirection(layoutDirection)
}
