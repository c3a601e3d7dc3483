/*
 * Helpers for color values and drawables: scaling a color's alpha, building color filters that
 * recolor a drawable to one solid color, parsing hex strings, adding a pressed-state highlight,
 * and tinting. Only colorFilter and colorFilterFromResource share state, the filter cache.
 */
package flipboard.toolbox

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.LruCache

object ColorUtils {
    @JvmStatic
    fun multiplyAlpha(color: Int, alpha: Float): Int {
        // Only the alpha byte changes: alpha 0x80 (128) times 0.5f plus 0.5f gives 64.5, truncated
        // to 64; the clamp keeps factors above 1 from going past 255.
        return Color.argb(
                (((color shr 24) and 0xff) * alpha + 0.5f).toInt().coerceIn(0, 255),
                (color shr 16) and 0xff,
                (color shr 8) and 0xff,
                color and 0xff
        )
    }

    @JvmStatic
    fun colorFilterFromResource(context: Context, id: Int): ColorFilter {
        return colorFilter(context.getColorCompat(id))
    }
    
    /**
     * Keyed by the ARGB int and holds at most 30 filters, evicting the least recently used.
     */
    private val filterCache = LruCache<Int, ColorFilter>(30)

    @JvmStatic
    fun colorFilter(color: Int): ColorFilter {
        return filterCache.get(color) ?: run {
            // Replaces RGB with the given color and scales alpha by the color's alpha.
            val coloredWhite = floatArrayOf(
                0f, 0f, 0f, 0f, ((color shr 16) and 0xff).toFloat(),
                0f, 0f, 0f, 0f, ((color shr 8) and 0xff).toFloat(),
                0f, 0f, 0f, 0f, (color and 0xff).toFloat(),
                0f, 0f, 0f, ((color shr 24) and 0xff) / 255f, 0f
            )
            // For 0x80FF0000 each pixel becomes R 255, G 0, B 0 with its alpha times 128/255, so
            // an opaque source pixel ends near half opacity.
            ColorMatrixColorFilter(coloredWhite).also {
                filterCache.put(color, it)
            }
        }
    }

    @JvmStatic
    fun parseHexColor(color: String): Int {
        return try {
            // Expects the hex digits without a leading #, such as "FF0000"; a string that already
            // has one becomes "##..." and falls through to black.
            Color.parseColor("#$color")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // return black if above was unsuccessful
            Color.BLACK
        }
    }

    @SuppressLint("NewApi")
    fun rippleBackground(drawable: Drawable?, color: Int): Drawable? {
        var background = drawable
        // A fully transparent color (alpha byte 0) returns the drawable unchanged, null included.
        if ((color shr 24) and 0xff != 0) {
            // API 21+ wraps the original as ripple content shown under the pressed color; older
            // versions layer a pressed-only ColorDrawable over it, or use that alone when there is
            // no original.
            if (Build.VERSION.SDK_INT >= 21) {
                val states = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed)), intArrayOf(color))
                background = RippleDrawable(states, background, null)
            } else {
                val pressedState = StateListDrawable()
                pressedState.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(color))
                background = if (background == null) {
                    pressedState
                } else {
                    LayerDrawable(arrayOf<Drawable>(background, pressedState))
                }
            }
        }
        return background
    }

    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable {
        // mutate() gives the wrapper its own state, so the tint does not spread to drawables
        // sharing the same constant state.
        val wrapped = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
