package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.json.JsonBean
import flipboard.toolbox.DisplayUtil
import kotlin.math.min

/**
 * A single image, represented by small, medium, and large URLs.
 */
data class Image(
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val videoURL: String? = null,
    var original_width: Int = 0,
    var original_height: Int = 0,
    var original_hints: String? = null,
    var original_features: String? = null,
    var attribution: String? = null,
    var canSaveImage: Boolean = true,
) : JsonBean() {
    /**
     * Transient fields are excluded from JSON and from data class equality only through their
     * absence from the constructor.
     */
    @Transient
    var drawable: Drawable? = null

    @Transient
    private var focus: PointF? = null
    @Transient
    private var scaledDimensionsCalculated = false
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    // Sort available images from smallest to largest
    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        // Blank URLs count as absent, so they never appear in the sorted list or satisfy
        // hasValidUrl.
        fun available(url: String?, size: Size): Pair<String, Size>? {
            return if (url.isNullOrBlank()) null else url to size
        }

        // Order matters: the list runs smallest to largest, and first or last entries are read as
        // the smallest or largest URL.
        listOfNotNull(
            available(smallURL, Size.S),
            available(mediumURL, Size.M),
            available(largeURL, Size.L),
            available(xlargeURL, Size.XL),
        )
    }

    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val hints = original_hints
        // ex: original_hints="orientation-landscape,domcolor-252525-252525"
        val startIndex = hints?.indexOf("domcolor-") ?: -1
        if (hints != null && startIndex > -1) {
            val endIndex = hints.indexOf(",", startIndex).let {
                if (it == -1) hints.length else it
            }
            // For "domcolor-252525-252525" this yields two entries, each parsed as an RGB hex
            // colour; a malformed value makes parseColor throw.
            val colors = hints.substring(startIndex + "domcolor-".length, endIndex)
                .split("-".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            IntArray(colors.size) {
                Color.parseColor("#" + colors[it])
            }
        } else {
            intArrayOf()
        }
    }

    fun hasValidDimensions(): Boolean {
        return original_width > 0 && original_height > 0
    }

    /**
     * Large dimensions can overflow Int here.
     */
    val numPixels: Int
        get() = original_width * original_height

    val isGraphic: Boolean
        get() = original_hints?.contains("graphic") ?: false

    fun noCrop(): Boolean {
        return original_hints?.contains("nocrop") ?: false
    }

    val isStill: Boolean
        get() = original_hints?.contains("still") ?: false

    fun canShowFullBleed(): Boolean {
        // Missing hints allow full bleed.
        return !(original_hints?.let {
            it.contains("graphic")
                    || it.contains("tiny")
                    || it.contains("nocrop")
        } ?: false)
    }

    fun getFocus(): PointF? {
        // A parsed focus is cached; a failed parse leaves it null so the hints are reparsed on
        // each call.
        if (focus != null) {
            return focus
        }
        val hints = original_hints
        if (hints != null) {
            val focusStartIndex = hints.indexOf("focus-")
            if (focusStartIndex >= 0) {
                var viewportEnd: Int
                var viewportStart: Int
                var focusX: Float
                var focusY: Float
                try {
                    // Six is the length of "focus-"; the first number runs to the next hyphen and
                    // the second to the next comma or the end.
                    viewportStart = focusStartIndex + 6
                    // A missing hyphen makes this -1, so the hints are treated as having no focus.
                    viewportEnd = hints.indexOf('-', viewportStart)
                    if (viewportEnd < 0) {
                        return focus
                    }
                    focusX = Integer.valueOf(hints.substring(viewportStart, viewportEnd)).toFloat()
                    viewportStart = viewportEnd + 1
                    viewportEnd = hints.indexOf(',', viewportStart)
                    if (viewportEnd < 0) {
                        viewportEnd = hints.length
                    }
                    focusY = Integer.valueOf(hints.substring(viewportStart, viewportEnd)).toFloat()
                    // The focus is stored as a fraction of the original size, e.g. "focus-300-200"
                    // on a 600x400 image gives (0.5, 0.5); zero dimensions yield infinity or NaN.
                    focus = PointF(focusX / original_width, focusY / original_height)
                } catch (ne: NumberFormatException) {
                }
            }
        }
        return focus
    }

    fun isValid(): Boolean {
        return hasValidUrl() || drawable != null
    }

    fun hasValidUrl() = sortedAvailableImages.isNotEmpty()

    fun getSmallestAvailableUrl(): String? {
        return sortedAvailableImages.firstOrNull()?.first
    }

    private fun largestAvailableSize(): Size {
        return sortedAvailableImages.lastOrNull()?.second ?: Size.NA
    }

    fun getLargestAvailableUrl(): String? {
        return sortedAvailableImages.lastOrNull()?.first
    }

    // Can this item show a cover image based on the quality of images available vs the
    // minimums we require to prevent blurry/pixelated images showing on an item cover.
    fun canShowOnCover(): Boolean {
        // Relies on enum declaration order, so a cover needs at least a medium image.
        return largestAvailableSize() > Size.S
    }

    // Get an image to use for an item's cover image: the medium image if there is one,
    // else the large image, else the small image.
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL

    val isLandscape: Boolean
        get() = aspectRatio() >= 1.6f

    fun aspectRatio(): Float {
        return if (original_width > 0 && original_height > 0) 1.0f * original_width / original_height else 0.0f
    }

    /**
     * Get the URL of the smallest image that is large enough, or else of the largest image.
     */
    fun getBestFitUrl(
        requestedWidth: Int,
        requestedHeight: Int,
    ): String? {
        var url: String? = null

        //look for image that is definitely larger than or equals the image we want
        for ((imageUrl, size) in sortedAvailableImages) {
            if (isSizeLargeEnough(size, requestedWidth, requestedHeight)) {
                url = imageUrl
                break
            }
        }

        //we found nothing. take the largest
        if (url == null) {
            url = getLargestAvailableUrl()
        }
        return url
    }

    /**
     * Whether the image of the given size has enough pixels for the requested dimensions,
     * with the screen density capped at MAXIMUM_REQUIRED_PPI. The largest size is always
     * large enough.
     */
    private fun isSizeLargeEnough(
        size: Size,
        requestedWidth: Int,
        requestedHeight: Int,
    ): Boolean {
        // The scaled sizes are computed once and cached; changing original_width or
        // original_height afterwards does not refresh them.
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val xdpi = DisplayUtil.displayMetrics.xdpi
        val ydpi = DisplayUtil.displayMetrics.ydpi

        // pixels / dots-per-inch = inches; inches * capped dots-per-inch = required pixels
        val pixelsH = (requestedHeight / ydpi * min(MAXIMUM_REQUIRED_PPI, ydpi)).toInt()
        val pixelsW = (requestedWidth / xdpi * min(MAXIMUM_REQUIRED_PPI, xdpi)).toInt()

        // XL and NA count as large enough, so the last image in the sorted list always wins the
        // search when nothing smaller fits.
        return when (size) {
            Size.S -> smallWidth >= pixelsW && smallHeight >= pixelsH
            Size.M -> mediumWidth >= pixelsW && mediumHeight >= pixelsH
            Size.L -> largeWidth >= pixelsW && largeHeight >= pixelsH
            else -> true
        }
    }

    /**
     * Computes the dimensions of the S/M/L images: the original dimensions scaled down to fit
     * the maximum dimension of each size, but never scaled up.
     */
    private fun initScaledDimensions() {
        // With a zero width or height the division yields infinity, the ratio is at least 1 and
        // the original zeros are kept, so only XL or a true size passes the check.
        var scaleRatio = min(
            MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height
        )
        if (scaleRatio >= 1.0f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            // Adding 0.5 before truncating rounds to nearest: a 1200x800 original with ratio 0.2
            // gives small dimensions 240x160.
            smallWidth = (original_width * scaleRatio + 0.5F).toInt()
            smallHeight = (original_height * scaleRatio + 0.5F).toInt()
        }
        scaleRatio = min(
            MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height
        )
        if (scaleRatio >= 1.0f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * scaleRatio + 0.5F).toInt()
            mediumHeight = (original_height * scaleRatio + 0.5F).toInt()
        }
        scaleRatio = min(
            MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height
        )
        if (scaleRatio >= 1.0f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * scaleRatio + 0.5F).toInt()
            largeHeight = (original_height * scaleRatio + 0.5F).toInt()
        }
        scaledDimensionsCalculated = true
    }

    val smallestUrl: String?
        get() = getSmallestAvailableUrl()

    enum class Size { NA, S, M, L, XL }

    companion object {
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        private const val MAXIMUM_REQUIRED_PPI = 210.0f
    }
}
