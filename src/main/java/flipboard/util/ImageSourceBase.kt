package flipboard.util

import android.graphics.PointF

/**
 * Sealed, so its subclasses are limited to this module and a `when` over it can be exhaustive.
 */
sealed class ImageSourceBase {
    /** Key identifying this source's image.  */
    abstract fun key(): String

    /** The key for this source's image transformed to the given size.  */
    abstract fun keyForSize(width: Int, height: Int): String

    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    abstract fun hasFocus(): Boolean
    abstract fun getFocus(): PointF?

    abstract fun getDimensions(): IntArray?
}
