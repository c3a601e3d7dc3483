/*
 * Checks whether a density-scaled width and height, each reduced by its left or top offset, fit
 * within twice the scaled grid dimension.
 */
package flipboard.ads

object AdGeometry {

    @JvmStatic
    fun isWithinBounds(width: Int, height: Int, left: Int, top: Int, density: Float, maxGridDimension: Int): Boolean {
        val cellSize = maxGridDimension.toFloat()
        val xTotal = cellSize * density
        val yTotal = cellSize * density

        return (width * density - left <= xTotal * 2) && (height * density - top <= yTotal * 2)
    }

}
