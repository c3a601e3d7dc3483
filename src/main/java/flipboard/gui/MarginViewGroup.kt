/*
 * Base ViewGroup for custom layouts that position children using their margins. Children added to
 * it are given MarginLayoutParams, so the casts in the helpers hold for its own children.
 * Subclasses measure children through measureChildWithMargins or measureChildNoMargins, which skip
 * GONE views. They then place each child with the layout helpers, which read the measured size and
 * margins, call layout and return the space the child took, so the caller can move its edge on to
 * the next child. GONE or null views are not laid out and return 0, and the extension versions on
 * View forward to the static companion helpers.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class MarginViewGroup : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * addView uses this check to decide whether to convert a child's params through
     * generateLayoutParams(p), which is how children end up with the MarginLayoutParams the helper
     * casts rely on.
     */
    protected override fun checkLayoutParams(params: LayoutParams?): Boolean {
        return params is MarginLayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return ViewGroup.MarginLayoutParams(context, attrs)
    }

    /**
     * Copying from plain LayoutParams keeps width and height and leaves all margins at zero.
     */
    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return ViewGroup.MarginLayoutParams(p)
    }

    /**
     * Children added without params fill this group in both directions.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        return ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * GONE and null children are skipped and keep their last measurement; the base call subtracts
     * this group's padding, the child's margins and the used amounts from the parent specs.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    /**
     * Passes zero used width and height, so the child gets the full parent spec less this group's
     * padding and its own margins.
     */
    protected fun measureChildNoMargins(view: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(view, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    /*
     * The same helpers called on the child: child.layoutVerticalTop(top, left, right, gravity)
     * is layoutVerticalTop(child, top, left, right, gravity), and so on.
     */
    protected val View.widthWithMargins: Int
        @JvmName("widthWithMarginsOf") get() = getWidthWithMargins(this)

    protected val View.heightWithMargins: Int
        @JvmName("heightWithMarginsOf") get() = getHeightWithMargins(this)

    @JvmName("measureNoMargins")
    protected fun View.measureChildNoMargins(parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildNoMargins(this, parentWidthMeasureSpec, parentHeightMeasureSpec)
    }

    @JvmName("layoutChildVerticalTop")
    protected fun View.layoutVerticalTop(top: Int, left: Int, right: Int, gravity: Int): Int =
            layoutVerticalTop(this, top, left, right, gravity)

    @JvmName("layoutChildVerticalBottom")
    protected fun View.layoutVerticalBottom(bottom: Int, left: Int, right: Int, gravity: Int): Int =
            layoutVerticalBottom(this, bottom, left, right, gravity)

    @JvmName("layoutChildHorizontalStart")
    protected fun View.layoutHorizontalStart(left: Int, top: Int, bottom: Int, gravity: Int): Int =
            layoutHorizontalStart(this, left, top, bottom, gravity)

    @JvmName("layoutChildHorizontalEnd")
    protected fun View.layoutHorizontalEnd(right: Int, top: Int, bottom: Int, gravity: Int): Int =
            layoutHorizontalEnd(this, right, top, bottom, gravity)

    @JvmName("layoutChildHorizontal")
    protected fun View.layoutHorizontal(edge: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            layoutHorizontal(this, edge, top, bottom, gravity, isRtl)

    @JvmName("layoutChildHorizontalReversed")
    protected fun View.layoutHorizontalReversed(edge: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            layoutHorizontalReversed(this, edge, top, bottom, gravity, isRtl)

    companion object {

        // Uses the measured width, so the result is only meaningful after measure. Example:
        // margins 8 and 4 around a 100 wide view give 112.
        @JvmStatic fun getWidthWithMargins(view: View?): Int {
            if (view != null && view.visibility != View.GONE) {
                // The cast throws ClassCastException when the view's params are not
                // MarginLayoutParams.
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                return lp.leftMargin + view.measuredWidth + lp.rightMargin
            }

            return 0
        }

        fun measureWithMargins(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
            measureWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }

        // Unlike measureChildWithMargins, this ignores the parent's padding and takes off only
        // margins and the used amounts. Example: parent spec EXACTLY 300, margins 10 and 10,
        // widthUsed 50 and lp.width MATCH_PARENT give the child EXACTLY 230.
        fun measureWithMargins(view: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                val widthMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
                val heightMeasureSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
                view.measure(widthMeasureSpec, heightMeasureSpec)
            }
        }

        @JvmStatic fun getHeightWithMargins(view: View?): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                return lp.topMargin + view.measuredHeight + lp.bottomMargin
            }

            return 0
        }

        // Centers the measured size in the box, then shifts it by the left and top margins; right
        // and bottom margins are not read. Example: left 0, right 100, width 40 and leftMargin 10
        // give x from 40 to 80.
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                val width = view.measuredWidth
                val height = view.measuredHeight
                val horizonalOffset = lp.leftMargin + left + (right - left - width) / 2
                val verticalOffset = lp.topMargin + top + (bottom - top - height) / 2
                view.layout(horizonalOffset, verticalOffset, width + horizonalOffset, height + verticalOffset)
            }
        }

        // Lays out from the start edge when rtl is set, otherwise from the end edge; the end case returns a negative width
        fun layoutHorizontal(view: View?, edge: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            // Negating the end result lets a caller write edge += result in either direction.
            // Example: a 50 wide child with margins 5 and 5 placed at edge 300 in the end case
            // returns -60, moving the edge to 240.
            return if (rtl) {
                layoutHorizontalStart(view, edge, top, bottom, gravity)
            } else {
                -layoutHorizontalEnd(view, edge, top, bottom, gravity)
            }
        }

        // Same two calls as layoutHorizontal with the rtl branches swapped, so a row built with
        // this runs the opposite way for the same flag.
        fun layoutHorizontalReversed(view: View?, edge: Int, top: Int, bottom: Int, gravity: Int, rtl: Boolean): Int {
            return if (rtl) {
                -layoutHorizontalEnd(view, edge, top, bottom, gravity)
            } else {
                layoutHorizontalStart(view, edge, top, bottom, gravity)
            }
        }

        // Puts the child's left edge at left plus leftMargin and returns the whole margin-box
        // width, so the next child can start at left + result.
        @JvmStatic fun layoutHorizontalStart(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                val width = view.measuredWidth
                val height = view.measuredHeight
                val verticalOffset = computeVerticalOffset(lp, height, top, bottom, gravity)
                val horizontalOffset = left + lp.leftMargin
                view.layout(horizontalOffset, verticalOffset, width + horizontalOffset, height + verticalOffset)
                return lp.leftMargin + width + lp.rightMargin
            }

            return 0
        }

        // Mirror of layoutHorizontalStart: the right edge sits rightMargin before right, and the
        // same positive width is returned, so callers subtract it to move leftwards.
        @JvmStatic fun layoutHorizontalEnd(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                val width = view.measuredWidth
                val height = view.measuredHeight
                val verticalOffset = computeVerticalOffset(lp, height, top, bottom, gravity)
                val horizontalOffset = right - lp.rightMargin
                view.layout(horizontalOffset - width, verticalOffset, horizontalOffset, height + verticalOffset)
                return lp.leftMargin + width + lp.rightMargin
            }

            return 0
        }

        // Stacks downward: the top edge is top plus topMargin, and the margin-box height is
        // returned to give the next top.
        @JvmStatic fun layoutVerticalTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                val width = view.measuredWidth
                val height = view.measuredHeight
                val horizontalOffset = computeHorizontalOffset(view, lp, width, left, right, gravity)
                val verticalOffset = top + lp.topMargin
                view.layout(horizontalOffset, verticalOffset, width + horizontalOffset, height + verticalOffset)
                return lp.topMargin + height + lp.bottomMargin
            }

            return 0
        }

        // Stacks upward: the bottom edge sits bottomMargin above bottom, and callers subtract the
        // returned height to get the next bottom.
        @JvmStatic fun layoutVerticalBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view != null && view.visibility != View.GONE) {
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                val width = view.measuredWidth
                val height = view.measuredHeight
                val horizontalOffset = computeHorizontalOffset(view, lp, width, left, right, gravity)
                val verticalOffset = bottom - lp.bottomMargin
                view.layout(horizontalOffset, verticalOffset - height, width + horizontalOffset, verticalOffset)
                return lp.topMargin + height + lp.bottomMargin
            }

            return 0
        }

        // Only the vertical bits of gravity are read, and anything other than TOP or BOTTOM
        // centers the margin box. Example: top 0, bottom 100, topMargin 10, bottomMargin 0 and
        // height 40 give (100 - 10 - 40 - 0) / 2 + 10 = 35, so the view spans 35 to 75 and its
        // margin box spans 25 to 75.
        private fun computeVerticalOffset(lp: ViewGroup.MarginLayoutParams, height: Int, top: Int, bottom: Int, gravity: Int): Int {
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> return top + lp.topMargin
                Gravity.BOTTOM -> return bottom - lp.bottomMargin - height
                else -> return top + (bottom - top - lp.topMargin - height - lp.bottomMargin) / 2 + lp.topMargin
            }
        }

        @SuppressLint("RtlHardcoded")
        private fun computeHorizontalOffset(view: View, lp: ViewGroup.MarginLayoutParams, width: Int, left: Int, right: Int, gravity: Int): Int {
            // START and END in gravity are turned into LEFT or RIGHT using the view's layout
            // direction before matching.
            val rtl = Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
            // Only the horizontal axis is kept, so flags for other axes in gravity are ignored
            // and anything other than LEFT or RIGHT falls through to centering.
            when (rtl) {
                Gravity.LEFT -> return left + lp.leftMargin
                Gravity.RIGHT -> return right - lp.rightMargin - width
                else -> return left + (right - left - lp.leftMargin - width - lp.rightMargin) / 2 + lp.leftMargin
            }
        }
    }
}
