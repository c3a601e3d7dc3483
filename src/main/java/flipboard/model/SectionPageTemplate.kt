/*
 * Describes a page layout template: its name, the item types it accepts, size bounds in dp
 * (minimums default to 0, maximums to Int.MAX_VALUE) and the areas that hold items, with an
 * optional separate area list for landscape. Area objects store one orientation's geometry and
 * swap axes when read for the other.
 */
package flipboard.model

class SectionPageTemplate (
        val name: String,
        val description: String,
        val types: List<String>,
        val minWidthDp: Int = 0,
        val minHeightDp: Int = 0,
        val maxWidthDp: Int = Int.MAX_VALUE,
        val maxHeightDp: Int = Int.MAX_VALUE,
        val maxFrequency: Float = 0f,
        val areas: List<Area>,
        val areasLandscape: List<Area>? = null,
        val allowedAsFirstPage: Boolean = false,
        val allowedAsFirstPageForPriorityOrdered: Boolean = false,
        val tweetList: Boolean = false
) {
    class Area(
            val x: Float, val y: Float, val width: Float, val height: Float,
            val fullBleedPortrait: Boolean = false,
            val fullBleedLandscape: Boolean = false,
            val landscapeArea: Boolean = false
    ) {
        /**
         * In landscape, or for an area flagged landscapeArea, the stored values come back as they
         * are; otherwise x/y and width/height swap. Example: Area(0.1, 0.2, 0.5, 1.0) read in
         * portrait gives width 1.0, height 0.5, x 0.2, y 0.1.
         */
        fun getWidth(landscape: Boolean): Float = if (landscape || landscapeArea) width else height
        fun getHeight(landscape: Boolean): Float = if (landscape || landscapeArea) height else width
        fun getX(landscape: Boolean): Float = if (landscape || landscapeArea) x else y
        fun getY(landscape: Boolean): Float = if (landscape || landscapeArea) y else x
    }

    val numberOfItems: Int
        get() = areas.size

    fun getAreas(landscape: Boolean) = if (landscape || areasLandscape == null) areas else areasLandscape

    /**
     * Parsed as (allowedAsFirstPage && !landscape) || allowedAsFirstPageForPriorityOrdered, so the
     * priority flag allows the template first in either orientation.
     */
    fun isAllowedAsFirstPage(landscape: Boolean) = allowedAsFirstPage && !landscape || allowedAsFirstPageForPriorityOrdered
}
