/*
 * Draws a horizontal progress bar: a brand-red bar from the left edge whose width follows
 * progress, and a light-gray track over the rest. Each change to progress redraws the view.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import flipboard.resources.Resources2
import flipboard.toolbox.getColor
import flipboard.toolbox.inverseLerp

class FLProgressBar : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Kept on a 0 to 100 scale; the setter redraws only when the value actually changes.
     */
    var progress: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val progressPaint = Paint().apply {
        color = getColor(context, Resources2.ColorRes.brand_red)
    }
    private val trackPaint = Paint().apply {
        color = getColor(context, Resources2.ColorRes.gray_light)
    }

    override fun onDraw(canvas: Canvas) {
        val bottom = height.toFloat()
        val right = width.toFloat()
        // inverseLerp maps progress from the 0 to 100 range to a fraction of the width, so 25
        // covers a quarter of it.
        val progressFraction = progress.inverseLerp(0f, 100f)

        val w = width * progressFraction
        canvas.drawRect(0f, 0f, w, bottom, progressPaint)

        // The track starts where the bar ends, so the two rectangles together always cover the
        // full width.
        canvas.drawRect(w, 0f, right, bottom, trackPaint)
    }
}
