/*
 * Draws a round badge: a brand-red filled circle with a white outline, centered in the view and
 * sized to its shorter side. Both paints are built once at construction, and onDraw only computes
 * the geometry.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import flipboard.resources.Resources2
import flipboard.toolbox.getColor

class NotificationBadgeView : View {
    private val fillPaint: Paint
    private val strokePaint: Paint

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * With no primary constructor, this block runs in every secondary constructor after the super
     * call, so context and resources are available.
     */
    init {
        fillPaint = Paint().also {
            it.color = getColor(context, Resources2.ColorRes.brand_red)
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        strokePaint = Paint().also {
            it.color = Color.WHITE
            it.style = Paint.Style.STROKE
            it.strokeWidth = resources.getDimensionPixelSize(Resources2.Dimen.facepile_border_thickness).toFloat()
            it.isAntiAlias = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        val cH = w / 2.0f
        val cV = h / 2.0f
        // The stroke is centered on the circle's edge, so subtracting its full width keeps it
        // inside: a 40x30 view with a 4 px stroke gives r = 13, and the outer edge ends at 15.
        val r = (Math.min(w, h) - strokePaint.strokeWidth) / 2.0f
        // The fill is drawn first so the outline is drawn on top of it.
        canvas.drawCircle(cH, cV, r, fillPaint)
        canvas.drawCircle(cH, cV, r, strokePaint)
        super.onDraw(canvas)
    }
}
