package flipboard.util

import android.graphics.PointF

/**
 * Sealed, so its subclasses are limited to this module and a `when` over it can be exhaustive.
 */
sealed class ImageSourceBase {
    /** URL of the largest available image. */
    abstract val url: String?

    /** URL of the smallest image that is large enough for the given size. */
    abstract fun getBestFitUrl(width: Int, height: Int): String?

    abstract val dominantColors: IntArray?

    abstract val isStill: Boolean

    /** Key identifying this source's image.  */
    fun key(): String = url ?: ""

    /** The key for this source's image transformed to the given size.  */
    fun keyForSize(width: Int, height: Int): String = "${getBestFitUrl(width, height)}-${width}x$height"

    abstract val width: Int

    abstract val height: Int

    fun hasFocus(): Boolean = focus != null
    abstract val focus: PointF?

    fun getDimensions(): IntArray? = if (width > 0 && height > 0) intArrayOf(width, height) else null
}
