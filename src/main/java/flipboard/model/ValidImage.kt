package flipboard.model

import kotlin.math.roundToInt

class ValidImage private constructor(
        private val smallURL: String? = null,
        private val mediumURL: String? = null,
        private val largeURL: String? = null,
        private val xlargeURL: String? = null,
        var originalWidth: Int = DEFAULT_WIDTH,
        var originalHeight: Int = DEFAULT_HEIGHT,
        var attribution: String? = null,
        var canSaveImage: Boolean = true,
        /**
         * This array is an array of colors of the image, in order of dominance.
         */
        val dominantColors: IntArray = intArrayOf(),
        val isStill: Boolean = true,
        /**
         * A Focus object describing where the most interesting part of the image is
         */
        val focus: Focus? = null,
        val noCrop: Boolean = false) {

    // Returns the first available image that covers the requested box at the capped pixel density,
    // falling back to the largest available one.
    fun getBestFitUrl(width: Int, height: Int, widthRatio: Float, heightRatio: Float): String {
        // Both axes use the same density cap, so the required size depends only on the box and the
        // given ratios.
        val targetPpiX = MAXIMUM_REQUIRED_PPI
        val targetPpiY = MAXIMUM_REQUIRED_PPI
        // The box is scaled by the ratio capped at MAXIMUM_REQUIRED_PPI. For example, height 1000
        // with heightRatio 420 needs 1000 / 420 * 210 = 500 px, while heightRatio 100 keeps 1000.
        val minimumRequiredHeight = (height / heightRatio * heightRatio.coerceAtMost(targetPpiY)).toInt()
        val minimumRequiredWidth = (width / widthRatio * widthRatio.coerceAtMost(targetPpiX)).toInt()
        //check if there's an available asset that is large enough to be cropped properly
        return (sortedAvailableImages.firstOrNull { it.width >= minimumRequiredWidth && it.height >= minimumRequiredHeight } //if there isn't then take any image and let it be upscaled
                ?: sortedAvailableImages.last()).url
    }

    /**
     * Ordered smallest to largest, so firstOrNull finds the smallest image that fits and last() is
     * the biggest.
     */
    private val sortedAvailableImages: List<ImageWithSize> by lazy {
        // Without usable dimensions no sizes can be derived. Only one URL is kept, preferring
        // large over medium, small and xlarge, and it carries the raw dimensions. create() ensures
        // at least one URL is non-null, so first() has something to return.
        if (originalWidth <= 0 || originalHeight <= 0) {
            val url = listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first()
            listOf(ImageWithSize(url, originalWidth, originalHeight))
        } else {
            listOfNotNull(
                wrap(smallURL, Size.S),
                wrap(mediumURL, Size.M),
                wrap(largeURL, Size.L),
                wrap(xlargeURL, Size.XL)
            ).ifEmpty {
                val url = listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first()
                listOf(ImageWithSize(url, originalWidth, originalHeight))
            }
        }
    }

    fun getLargestAvailableUrl(): String {
        return sortedAvailableImages.last().url
    }

    private class ImageWithSize(val url: String, val width: Int, val height: Int)

    enum class Size { S, M, L, XL }

    /**
     * Blank URLs are skipped, so that size never takes part in the best-fit choice.
     */
    private fun wrap(url: String?, size: Size): ImageWithSize? {
        if (url.isNullOrBlank()) return null
        val targetSize = when (size) {
            Size.S -> MAXIMUM_IMAGE_DIMENSION_SMALL
            Size.M -> MAXIMUM_IMAGE_DIMENSION_MEDIUM
            Size.L -> MAXIMUM_IMAGE_DIMENSION_LARGE
            // The xlarge image is taken to be the original, so it keeps the full dimensions.
            Size.XL -> return ImageWithSize(url, originalWidth, originalHeight)
        }
        // The float size divided by the int dimension gives a float ratio fitting the longest
        // edge. For example, 1200x1600 at medium gives min(500/1200, 500/1600) = 0.3125, so
        // 375x500.
        val ratio = (targetSize / originalWidth).coerceAtMost(targetSize / originalHeight)
        val width: Int
        val height: Int
        // Images are never scaled up: if the original already fits within the limit, its own size
        // is kept.
        if (ratio >= 1) {
            width = originalWidth
            height = originalHeight
        } else {
            width = (originalWidth * ratio).roundToInt()
            height = (originalHeight * ratio).roundToInt()
        }

        return ImageWithSize(url, width, height)
    }

    fun isLandscape(): Boolean {
        return aspectRatio() >= MINIMUM_ASPECT_RATIO_FOR_LANDSCAPE
    }

    fun aspectRatio(): Float {
        // A non-positive dimension gives 0, so such an image never counts as landscape.
        if (originalWidth <= 0 || originalHeight <= 0) return 0f
        return originalWidth * 1f / originalHeight
    }

    companion object {
        fun create(
                smallURL: String? = null,
                mediumURL: String? = null,
                largeURL: String? = null,
                xlargeURL: String? = null,
                originalWidth: Int = DEFAULT_WIDTH,
                originalHeight: Int = DEFAULT_HEIGHT,
                attribution: String? = null,
                canSaveImage: Boolean = true,
                dominantColors: IntArray = intArrayOf(),
                isStill: Boolean = true,
                focus: Focus? = null,
                noCrop: Boolean = false): ValidImage? {
            // Returns null when every URL is null, so each ValidImage has at least one URL.
            return if (listOfNotNull(smallURL, mediumURL, largeURL, xlargeURL).any()) {
                ValidImage(
                    smallURL,
                    mediumURL,
                    largeURL,
                    xlargeURL,
                    originalWidth,
                    originalHeight,
                    attribution,
                    canSaveImage,
                    dominantColors,
                    isStill,
                    focus,
                    noCrop
                )
            } else {
                null
            }

        }

        private const val DEFAULT_WIDTH = 1200
        private const val DEFAULT_HEIGHT = 1600

        // The longest edge of the images we generate can be at most this size.
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240f
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500f
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024f

        // Upper bound for the pixel density used when sizing a request.
        private const val MAXIMUM_REQUIRED_PPI = 210f

        /**
         * Width must be at least 1.6 times the height, so 1600x1000 is landscape and 1200x1000 is
         * not.
         */
        private const val MINIMUM_ASPECT_RATIO_FOR_LANDSCAPE = 1.6f
    }
}
