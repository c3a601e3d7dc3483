/*
 * Exposes a ValidImage through the ImageSourceBase properties. The URL, size, colors, focus and
 * still flag are read once at construction. Best-fit URLs are computed on each call, using the
 * display's horizontal and vertical dpi.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.ValidImage
import flipboard.toolbox.DisplayUtil

class ValidImageInfo(private val image: ValidImage) : ImageSourceBase() {
    override val url: String? = image.getLargestAvailableUrl()

    override val width: Int = image.originalWidth

    override val height: Int = image.originalHeight

    override fun getBestFitUrl(width: Int, height: Int): String =
        image.getBestFitUrl(width, height, DisplayUtil.displayMetrics.xdpi, DisplayUtil.displayMetrics.ydpi)

    override val dominantColors: IntArray? = image.dominantColors

    override val focus: PointF? = image.focus?.let { PointF(it.x, it.y) }

    override val isStill: Boolean = image.isStill
}
