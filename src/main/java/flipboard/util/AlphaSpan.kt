/*
 * Text span that multiplies the paint color's alpha by a factor and keeps its red, green and blue
 * channels.
 */
package flipboard.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaSpan(private val alpha: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color
        // For example, alpha 0.5 on a fully opaque color gives 0.5 * 255 = 127.5, which rounds to
        // 128.
        ds.color = Color.argb(
            (alpha * (0xFF and (color shr 24))).roundToInt(),
            (0xFF and (color shr 16)),
            (0xFF and (color shr 8)),
            (0xFF and color)
        )
    }
}
