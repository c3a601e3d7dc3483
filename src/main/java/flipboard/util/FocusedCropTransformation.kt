/*
 * Crops a bitmap to the target aspect ratio for Picasso, keeping a focus point in view instead of
 * always cutting around the center. transform picks an output size and scales the source so it
 * covers that size. It then asks computeXOffset or computeYOffset to slide the image so the focus
 * point lands as near the middle as the image edges allow. focus is read as fractions of the drawn
 * image's width and height, since it is multiplied by them. key includes size and focus, so
 * Picasso caches each combination separately.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation

/** Center crop implementation that is aware of the focus point.
 */
class FocusedCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {
    override fun key(): String {
        return "${this.width}x${this.height}-focus-${this.focus}"
    }

    override fun transform(source: Bitmap): Bitmap {
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        val outWidth: Int
        val outHeight: Int

        // if bitmap is large enough, don't do any resizing
        if (source.width > width && source.height > height) {
            outWidth = width
            outHeight = height
        } else {
            val multiplier = Math.max(width.toFloat() / source.width, height.toFloat() / source.height)
            outWidth = (width / multiplier).toInt()
            outHeight = (height / multiplier).toInt()
        }

        // These are the output-to-source ratios for each axis. They are equal when the source
        // already has the output's aspect ratio, and then the source is returned untouched.
        val scaledWidth = outWidth / source.width.toFloat()
        val scaledHeight = outHeight / source.height.toFloat()

        // A bad size is only reported here; the next check then returns the source as is.
        if (outWidth <= 0 || outHeight <= 0) {
            CrashReporter.reportException(IllegalStateException("Bad size in focused cropping"), "Key: " + key() + ", scaled size: " + outWidth + "x" + outHeight + ". Source size: " + source.width + "x" + source.height)
        }
        if (scaledWidth == scaledHeight || outWidth <= 0 || outHeight <= 0) {
            return source
        }

        // Falls back to RGB_565 when the source bitmap has no config.
        val result = Bitmap.createBitmap(outWidth, outHeight, source.config ?: Bitmap.Config.RGB_565)

        // The larger ratio scales the source so it covers the output on both axes. The axis with
        // that ratio fits exactly, and the other overflows and is shifted by the offset. For a
        // 100x100 source into 100x50, the ratios are 1 and 0.5, so the image is drawn at 100x100
        // and moved vertically.
        val multiplier = Math.max(scaledWidth, scaledHeight)
        var x = 0f
        var y = 0f
        if (scaledWidth < scaledHeight) {
            val imageWidth = multiplier * source.width
            x = computeXOffset(outWidth, imageWidth, focus.x * imageWidth)
            val imageHeight = outHeight.toFloat()
            val canvas = Canvas(result)
            canvas.drawBitmap(source, null, RectF(x, y, x + imageWidth, y + imageHeight), null)
        } else {
            val imageHeight = multiplier * source.height
            // With focus.y = 0.5, the example above gives focusY 50, a half height of 25 and an
            // offset of -25, so rows 25 to 75 of the source show.
            y = computeYOffset(outHeight, imageHeight, focus.y * imageHeight)
            val imageWidth = outWidth.toFloat()
            val canvas = Canvas(result)
            canvas.drawBitmap(source, null, RectF(x, y, x + imageWidth, y + imageHeight), null)
        }
        // Picasso expects a transformation that returns a new bitmap to recycle its input. The
        // early return above hands back the source itself and so skips this step.
        source.recycle()
        return result
    }

    /**
     * Returns 0 when the focus is within half the width of the left edge. It aligns the image's
     * right edge when the focus is that close to the right edge, and otherwise centers the focus.
     * Either way the scaled image covers the whole output width. halfWidth uses integer division,
     * so a width of 101 gives 50.
     */
    private fun computeXOffset(wantedWidth: Int, imageWidth: Float, focusX: Float): Float {
        val halfWidth = (wantedWidth / 2).toFloat()
        if (focusX <= halfWidth) {
            return 0f
        } else if (imageWidth - focusX <= halfWidth) {
            return wantedWidth - imageWidth
        } else {
            return halfWidth - focusX
        }
    }

    /**
     * Applies the same rule as computeXOffset along the vertical axis.
     */
    private fun computeYOffset(wantedHeight: Int, imageHeight: Float, focusY: Float): Float {
        val halfHeight = (wantedHeight / 2).toFloat()
        if (focusY <= halfHeight) {
            return 0f
        } else if (imageHeight - focusY <= halfHeight) {
            return wantedHeight - imageHeight
        } else {
            return halfHeight - focusY
        }
    }
}
