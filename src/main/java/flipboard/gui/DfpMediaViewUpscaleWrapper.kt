/*
 * The child is captured in onViewAdded, which also fixes its scale and pivot once. onMeasure reads
 * that child, so a child must be added before the first measure pass. The wrapper always reports
 * the full size it was offered.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds a single child that is measured at 1/1.44 of this view's size and then scaled up by 1.44 from its
 * top left corner, so that it fills this view.
 */
class DfpMediaViewUpscaleWrapper : FrameLayout {
    /**
     * lateinit, so measuring before a child is added throws UninitializedPropertyAccessException.
     */
    lateinit var child: View

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onViewAdded(child: View) {
        // childCount already counts the newly added view, so a value over 1 means a second child
        // is being added.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child

        // A pivot of (0, 0) anchors the scaling at the top left, so the enlarged child grows only
        // rightward and downward.
        child.pivotY = 0f
        child.scaleX = 1.44f
        child.pivotX = 0f
        child.scaleY = 1.44f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // A width of 720 gives 720 / 1.44 = 500, and 500 times 1.44 fills 720 again.
        val upscaledWidth = scaleUp(width)
        val upscaledHeight = scaleUp(height)

        // Keeps the parent's measure modes and changes only the sizes.
        child.measure(
                MeasureSpec.makeMeasureSpec(upscaledWidth, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(upscaledHeight, MeasureSpec.getMode(heightMeasureSpec)))

        setMeasuredDimension(width, height)
    }

    companion object {
        /**
         * The result is truncated, so 1000 gives 694, which scales back to about 999.4, up to one
         * scaled pixel short.
         */
        private fun scaleUp(value: Int): Int = (value / 1.44f).toInt()
    }
}
