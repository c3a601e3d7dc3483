/*
 * Draws a round badge behind an icon. setAttribution picks the icon and background color from an
 * AttributionType. onDraw then paints a filled circle and a white outline, both centered in the
 * view, and lets the image draw on top. The two Paints are built once and reused on every draw.
 * Only setAttribution sets fillPaint's color, so a badge drawn before it is called fills with
 * Paint's default color.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import flipboard.resources.Resources2
import flipboard.toolbox.getColor
import kotlin.math.min

/**
 * A badge icon with colored background and a white border. Colors and icon image depend on the [AttributionType].
 */
class AttributionBadgeView : AppCompatImageView {
    /**
     * Each constant pairs a drawable resource for the icon with a color resource for the circle
     * behind it.
     */
    enum class AttributionType(val iconResId: Int, val colorResId: Int) {
        ADD(Resources2.DrawableRes.ic_badge_add, Resources2.ColorRes.brand_red),
        COMMENT(Resources2.DrawableRes.ic_comment_badge, Resources2.ColorRes.brand_red),
        LIKE(Resources2.DrawableRes.ic_badge_like, Resources2.ColorRes.brand_red),
        TWEET(Resources2.DrawableRes.ic_badge_twitter, Resources2.ColorRes.twitter_blue),
    }

    private val fillPaint = Paint().apply {
        this.style = Paint.Style.FILL
        this.isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        this.color = 0xFFFFFFFF.toInt()
        this.style = Paint.Style.STROKE
        this.strokeWidth = resources.getDimensionPixelSize(Resources2.Dimen.facepile_border_thickness).toFloat()
        this.isAntiAlias = true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setAttribution(type: AttributionType) {
        this.setImageResource(type.iconResId)
        // Only the fill changes per type; the outline stays white for every type.
        this.fillPaint.color = getColor(context, type.colorResId)
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val y = height / 2f
        // The stroke straddles the circle's path, so half its width is taken off each side to keep
        // the outline inside the view. For example, a 40x30 view with a 2px stroke gives radius
        // (30-2)/2 = 14, so the outer edge lands at 15, exactly half of 30.
        val radius = (min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(x, y, radius, fillPaint)
        canvas.drawCircle(x, y, radius, strokePaint)
        // Called after the circles so the icon is painted over the background rather than hidden
        // by it.
        super.onDraw(canvas)
    }
}
