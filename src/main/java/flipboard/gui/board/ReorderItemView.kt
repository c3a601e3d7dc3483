/*
 * Measures and places one reorderable row: an image, a title and its icon from the start edge,
 * then a reorder handle and a remove button from the end edge, mirrored in right-to-left layouts.
 * onMeasure sizes the four fixed children first so the title only gets the width they leave.
 * onLayout then walks one cursor forward from the start and another back from the end.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.resources.Resources2
import flipboard.toolbox.getColor

internal class ReorderItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView: ImageView by ViewBindings.bindView(this, Resources2.Id.favorites_reorder_item_image)
    val titleTextView: TextView by ViewBindings.bindView(this, Resources2.Id.favorites_reorder_item_title_text)
    val titleIconView: View by ViewBindings.bindView(this, Resources2.Id.favorites_reorder_item_title_icon)
    val removeButton: View by ViewBindings.bindView(this, Resources2.Id.favorites_remove_icon)
    val reorderHandleView: View by ViewBindings.bindView(this, Resources2.Id.favorites_reorder_icon)

    init {
        inflate(context, Resources2.Layout2.favorites_reorder_item_view, this)
        setBackgroundColor(getColor(context, Resources2.ColorRes.background_light))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var usedWidth = 0

        measureChildNoMargins(itemImageView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += itemImageView.widthWithMargins
        measureChildNoMargins(titleIconView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += titleIconView.widthWithMargins
        measureChildNoMargins(removeButton, widthMeasureSpec, heightMeasureSpec)
        usedWidth += removeButton.widthWithMargins
        measureChildNoMargins(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += reorderHandleView.widthWithMargins

        // The title is measured last, with the other four widths as used width, so a long title
        // shrinks rather than pushing the icons out. For example, a 400px row with 40, 24, 32 and
        // 32px children leaves the title 272px, less its own margins.
        measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)


    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width: Int = right - left
        val h: Int = bottom - top
        val rtl: Boolean = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In right-to-left layouts the start cursor begins at the right edge and the end cursor at
        // the left, so the same calls mirror the row.
        var startPos: Int = if (rtl) width else 0
        var endPos: Int = if (rtl) 0 else width
        // start align item image, followed by title, then icon
        startPos += layoutHorizontalReversed(itemImageView, startPos, 0, h, Gravity.CENTER_VERTICAL, rtl)
        startPos += layoutHorizontalReversed(titleTextView, startPos, 0, h, Gravity.CENTER_VERTICAL, rtl)
        // The returned offset is dropped because nothing is placed after the title icon. Likewise,
        // the remove button is the last item on the end side.
        layoutHorizontalReversed(titleIconView, startPos, 0, h, Gravity.CENTER_VERTICAL, rtl)

        // end align reorder handle, followed by remove icon
        endPos += layoutHorizontal(reorderHandleView, endPos, 0, h, Gravity.CENTER_VERTICAL, rtl)
        layoutHorizontal(removeButton, endPos, 0, h, Gravity.CENTER_VERTICAL, rtl)
    }
}
