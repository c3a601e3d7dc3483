/*
 * Draws a preview of a SectionPageTemplate. onMeasure derives the height from the given width and
 * the screen's aspect ratio, and onDraw paints a gray background, then each area as an inset
 * rectangle labeled with its 1-based position. The landscape flag selects both the area geometry
 * and the measuring rule.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil

/**
 * Inset in pixels on every side of each area, so the gray background shows between neighbouring
 * areas.
 */
private const val GAP = 2f

/**
 * View that draws the areas of a page template as numbered rectangles.
 */
@SuppressLint("ViewConstructor")
internal class PageTemplateView(
    context: Context, private val template: SectionPageTemplate,
    private val landscape: Boolean, private val coloredAreas: Boolean
) : View(context)
{
    private var paint = Paint()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val screenWidth = DisplayUtil.getScreenWidth()
        val screenHeight = DisplayUtil.getScreenHeight()
        // Long screen side over short side; a 1920x1080 screen gives about 1.78, so a width of
        // 1000 measures a height of 1777 in landscape and 562 otherwise.
        val maxAspectPortrait = Math.max(screenWidth, screenHeight).toFloat() / Math.min(screenWidth, screenHeight).toFloat()
        if (landscape) {
            setMeasuredDimension(width, (width * maxAspectPortrait).toInt())
        } else {
            setMeasuredDimension(width, (width / maxAspectPortrait).toInt())
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = getWidth()
        val height = getHeight()

        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        var i = 0
        for (area in template.getAreas(landscape)) {
            // Area coordinates are multiplied by the view size, so they are read as fractions of
            // the view.
            val l = area.getX(landscape) * width
            val t = area.getY(landscape) * height
            val r = l + area.getWidth(landscape) * width
            val b = t + area.getHeight(landscape) * height
            val colorFill: Int
            if (coloredAreas) {
                colorFill = colorForIndex(i)
            } else {
                colorFill = Color.LTGRAY
            }
            paint.color = colorFill
            canvas.drawRect(l + GAP, t + GAP, r - GAP, b - GAP, paint)

            val colorText: Int = Color.WHITE
            paint.color = colorText
            val text = (i + 1).toString()
            // measureText centers the label horizontally; the baseline sits half the text size
            // below the area's middle.
            canvas.drawText(
                text,
                (l + (r - l) / 2 - paint.measureText(text) / 2),
                (t + (b - t) / 2 + paint.textSize / 2),
                paint
            )

            i++
        }

        super.onDraw(canvas)
    }

    fun colorForIndex(index: Int): Int {
        // The index picks the channel, with index % 3 giving red, green or blue; n rises in steps
        // of 60 every three indexes and wraps within 128..255, so indexes 0, 3, 6 and 9 give 128,
        // 188, 248 and 180.
        val n = 128 + (60 * (index / 3)) % 128
        val colorFill: Int
        when (index % 3) {
            0 -> colorFill = Color.rgb(n, 0, 0)
            1 -> colorFill = Color.rgb(0, n, 0)
            else -> colorFill = Color.rgb(0, 0, n)
        }
        return colorFill
    }

    /**
     * This block runs after paint is initialized, because property initializers and init blocks
     * execute in declaration order.
     */
    init {
        paint.textSize = 32 * resources.displayMetrics.density
        paint.typeface = FlipboardManager.instance.bold
        DisplayUtil.setupPaint(context, paint)
    }
}
