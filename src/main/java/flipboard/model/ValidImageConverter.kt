/*
 * Converts an Image into a ValidImage, or null when none of its four URLs has text. The URLs are
 * passed through nullIfBlank, and the free-form original_hints string is parsed for three things:
 * dominant colors, a focus point and a nocrop flag. Hints are read as comma-separated tokens,
 * found by searching for their key prefix.
 */
package flipboard.model

import android.graphics.Color
import flipboard.toolbox.nullIfBlank

fun Image.toValidImage(): ValidImage? {
    return if (hasNoValidUrls(this)) {
        null
    } else {
        ValidImage.create(
            smallURL?.nullIfBlank,
            mediumURL?.nullIfBlank,
            largeURL?.nullIfBlank,
            xlargeURL?.nullIfBlank,
            original_width,
            original_height,
            attribution,
            canSaveImage,
            getDominantColors(this),
            isStill,
            parseFocus(this),
            parseNoCrop(this)
        )
    }
}

private fun hasNoValidUrls(image: Image): Boolean {
    return arrayOf(
        image.smallURL,
        image.mediumURL,
        image.largeURL,
        image.xlargeURL
    )
        .none {
            // Only null or empty strings count as missing here, so one non-empty URL is enough to
            // build an image.
            !it.isNullOrEmpty()
        }
}

private fun getDominantColors(image: Image): IntArray = image.original_hints?.let { hints ->
    val key = "domcolor-"
    val keyIndex = hints.indexOf(key)
    if (keyIndex > -1) {
        // A token runs from its key to the next comma, or to the end of hints. For example,
        // "domcolor-ff0000-00ff00,nocrop" yields ff0000 and 00ff00, and each gets a leading # for
        // Color.parseColor.
        var rawDominantColorString = hints.indexOf(",", keyIndex)
        if (rawDominantColorString == -1) {
            rawDominantColorString = hints.length
        }
        val dominantColorsString: String = hints.substring(keyIndex + key.length, rawDominantColorString)
        // dropLastWhile drops trailing empty pieces, such as the one left by a trailing dash.
        val dominantColors: Array<String> = dominantColorsString.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return IntArray(dominantColors.size) { i ->
            Color.parseColor("#" + dominantColors[i])
        }
    }
    IntArray(0)
} ?: IntArray(0)

private fun parseFocus(image: Image): Focus? = image.original_hints?.let { hints ->
    val key = "focus-"
    val index = hints.indexOf(key)
    if (index < 0) return null
    try {
        var start = index + key.length
        var end = hints.indexOf('-', start)
        if (end < 0) return null
        // Pixel coordinates become fractions of the original size. For example, "focus-200-150" on
        // a 400x300 image gives Focus(0.5, 0.5).
        val fx: Float = hints.substring(start, end).toInt().toFloat() / image.original_width
        start = end + 1
        end = hints.indexOf(',', start)
        val fy = (if (end < 0) hints.substring(start) else hints.substring(start, end)).toInt().toFloat() / image.original_height
        Focus(fx, fy)
    } catch (ex: NumberFormatException) {
        null
    }
}

/**
 * This is a plain substring match anywhere in the hints.
 */
private fun parseNoCrop(image: Image): Boolean = image.original_hints?.contains("nocrop") == true
