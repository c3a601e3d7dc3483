/*
 * Applies a typeface for both drawing and measuring, so measured layout matches what is drawn.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Custom Typeface span to support setting a custom typeface.
 */
class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        // Keeps the style bits the paint asks for but the new typeface lacks. For example, a BOLD
        // paint with a plain typeface gives BOLD, so fake bold is switched on.
        val style = (paint.typeface?.style ?: 0) and typeface.style.inv()
        if (style and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (style and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
