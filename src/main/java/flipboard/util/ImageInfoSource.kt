/*
 * Adapts an Image to ImageSourceBase. The url, size, stillness, colors and focus are read from the
 * image once, at construction, while best-fit URLs are asked of the image on each call.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.Image

/**
 * Wraps an Image with the ImageSourceBase
 */
class ImageInfoSource(private val image: Image) : ImageSourceBase() {

    override val url: String? = image.getLargestAvailableUrl()

    override fun getBestFitUrl(i: Int, i2: Int): String? {
        return image.getBestFitUrl(i, i2)
    }

    override val width: Int = image.original_width

    override val height: Int = image.original_height

    override val isStill: Boolean = image.isStill

    override val dominantColors: IntArray? = image.dominantColors

    override val focus: PointF? = image.getFocus()
}
