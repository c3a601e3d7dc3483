package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.resources.Resources2
import flipboard.toolbox.getColor

/**
 * A [View] that draws a line along its top edge with a notch hanging below it.
 */

class CommentBoxDecorationView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val lineStrokeWidth = 5f

    private val pathStrokeWidth = 2f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getColor(context, Resources2.ColorRes.text_black)
        strokeJoin = Paint.Join.MITER
        style = Paint.Style.STROKE
    }

    private val path = Path()

    var inverted = false
        set(value) {
            field = value
            // Reads the field just assigned, so the colour follows the new value.
            paint.color = getColor(context, if (inverted) Resources2.ColorRes.white else Resources2.ColorRes.text_black)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        // Padding insets the top line and its ends, but the notch positions use the full width and
        // height.
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()

        // The notch starts at 12.5% of the width.
        val slant = (width * 0.125).toFloat()
        // Example: a 400px wide, 20px tall view gives a notch from x=50 to x=70.
        val topStartX = slant
        // The notch's diagonal ends one view height further to the right.
        val bottomStartX = slant + height

        // First draw the top line on either side of the notch.
        paint.strokeWidth = lineStrokeWidth
        // The gap between topStartX and bottomStartX is left open so the notch shows through the
        // line.
        canvas.drawLine(left, top, topStartX, top, paint)
        canvas.drawLine(bottomStartX, top, right, top, paint)

        // Now draw the notch: a vertical line down and a diagonal back up.
        paint.strokeWidth = pathStrokeWidth

        // The path is reused across draws, so it must be cleared first or old segments would
        // accumulate.
        path.reset()
        path.moveTo(topStartX, top)
        path.lineTo(topStartX, bottom)
        // Starting a new subpath keeps the two strokes from forming a mitred corner at the bottom.
        path.moveTo(topStartX, bottom)
        path.lineTo(bottomStartX, top)

        canvas.drawPath(path, paint)
    }
}
