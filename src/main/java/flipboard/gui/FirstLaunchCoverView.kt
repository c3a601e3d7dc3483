/*
 * Builds a first-launch cover screen from an inflated layout and sizes and places its children by
 * hand. onMeasure measures the continue button first, then shrinks the header and subheader text
 * step by step until both fit above the button, and from the result picks a compact or a full mode
 * stored in compactLayout. onLayout reads that flag, so it relies on onMeasure having run first:
 * full mode stacks a square, a rectangle and a bottom block under the background, and compact mode
 * keeps only the background, logo, text and button.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.resources.R

class FirstLaunchCoverView constructor(context: Context) : MarginViewGroup(context) {
    private var compactLayout = false

    /**
     * The lookups are lazy, so they run on first use, after init has inflated the layout into this
     * view; onMeasure is the first to touch them.
     */
    private val backgroundView by lazy { findViewById<View>(R.id.first_launch_cover_background) }
    private val secondRowSquareView by lazy { findViewById<View>(R.id.first_launch_cover_2nd_row_square) }
    private val thirdRowRectangleView by lazy { findViewById<View>(R.id.first_launch_cover_3rd_row_rectangle) }
    private val bottomAreaView by lazy { findViewById<View>(R.id.first_launch_cover_bottom_area) }
    private val logoView by lazy { findViewById<ImageView>(R.id.first_launch_cover_logo) }
    private val headerView by lazy { findViewById<TextView>(R.id.first_launch_cover_header) }
    private val subheaderView by lazy { findViewById<TextView>(R.id.first_launch_cover_subheader) }
    val continueButton by lazy { findViewById<IconButton>(R.id.first_launch_cover_continue) }

    private val colorWhite by lazy { ContextCompat.getColor(context, R.color.white) }
    private val colorBlack by lazy { ContextCompat.getColor(context, R.color.true_black) }

    init {
        LayoutInflater.from(context).inflate(R.layout.first_launch_cover_brand, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSize = MeasureSpec.getSize(heightMeasureSpec)

        measureChildNoMargins(continueButton, widthMeasureSpec, heightMeasureSpec)
        val buttonMeasuredHeight = MarginViewGroup.getHeightWithMargins(continueButton)

        // measure headers here, we dont lay them out until later but we need to measure them to determine compact layout mode
        val topAreaHeight = hSize - wSize
        val topAreaHeightForHeaders = topAreaHeight - buttonMeasuredHeight
        // Each pass lowers the header by 2sp and the subheader by 1sp, so the eight tries cover
        // 46/18 down to 32/11; the lowered values after the last pass are never applied.
        var headerSize = 46F
        var subheaderSize = 18F
        var numberOfTries = 8
        var totalTextHeight: Int
        do {
            headerView.setTextSize(COMPLEX_UNIT_SP, headerSize)
            subheaderView.setTextSize(COMPLEX_UNIT_SP, subheaderSize)
            measureChildNoMargins(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildNoMargins(subheaderView, widthMeasureSpec, heightMeasureSpec)

            headerSize -= 2
            subheaderSize -= 1
            numberOfTries--

            totalTextHeight = MarginViewGroup.getHeightWithMargins(headerView) + MarginViewGroup.getHeightWithMargins(subheaderView)
        } while (numberOfTries > 0 && totalTextHeight > topAreaHeightForHeaders)

        // True only when even the last tried sizes do not fit; in full mode the sizes found by the
        // loop stay set on the views.
        compactLayout = topAreaHeight < (totalTextHeight + buttonMeasuredHeight)

        // the non-compact layout uses the staggered squares, the compact one just uses text and continue button
        val tabletSquareSize = wSize / 3
        if (compactLayout) {
            secondRowSquareView.visibility = GONE
            thirdRowRectangleView.visibility = GONE
            bottomAreaView.visibility = GONE

            // need to re-measure headers with original sizes because the measurement above is used for compact layout determination
            headerView.setTextSize(COMPLEX_UNIT_SP, 46F)
            subheaderView.setTextSize(COMPLEX_UNIT_SP, 18F)
            measureChildNoMargins(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildNoMargins(subheaderView, widthMeasureSpec, heightMeasureSpec)

            headerView.setTextColor(colorWhite)
            subheaderView.setTextColor(colorWhite)
        } else {
            secondRowSquareView.visibility = VISIBLE
            secondRowSquareView.layoutParams.apply {
                width = tabletSquareSize
                height = tabletSquareSize
            }
            measureChildNoMargins(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)

            thirdRowRectangleView.visibility = VISIBLE
            thirdRowRectangleView.layoutParams.apply {
                width = tabletSquareSize * 2
                height = tabletSquareSize
            }
            measureChildNoMargins(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)

            bottomAreaView.visibility = VISIBLE
            bottomAreaView.layoutParams.apply {
                width = wSize
                height = topAreaHeight
            }
            measureChildNoMargins(bottomAreaView, widthMeasureSpec, heightMeasureSpec)

            headerView.setTextColor(colorBlack)
            subheaderView.setTextColor(colorBlack)
        }

        backgroundView.layoutParams.apply {
            width = wSize
            // In compact mode the background fills the whole view; otherwise it is only the top
            // square, with the shapes below it.
            height = if (compactLayout) hSize else wSize
        }
        measureChildNoMargins(backgroundView, widthMeasureSpec, heightMeasureSpec)
        logoView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(tabletSquareSize / 3, MeasureSpec.EXACTLY))

        setMeasuredDimension(wSize, hSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentRight = r - l - paddingRight
        val contentWidth = contentRight - contentLeft

        val squareLayoutY = paddingTop
        MarginViewGroup.layoutVerticalTop(backgroundView, squareLayoutY, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        val squareSize = contentWidth / 3
        // Centres the logo inside the first row, e.g. (360 - 120) / 2 = 120 pixels below the top.
        MarginViewGroup.layoutVerticalTop(logoView, squareLayoutY + (squareSize - MarginViewGroup.getHeightWithMargins(logoView)) / 2, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)

        // The return values of layoutVerticalTop are added to layoutY, so it moves down past each
        // shape placed in full mode.
        var layoutY = squareLayoutY + squareSize
        if (!compactLayout) {
            layoutY += MarginViewGroup.layoutVerticalTop(secondRowSquareView, layoutY, contentLeft, contentRight, Gravity.RIGHT)
            layoutY += MarginViewGroup.layoutVerticalTop(thirdRowRectangleView, layoutY, contentLeft, contentRight, Gravity.RIGHT)
            MarginViewGroup.layoutVerticalTop(bottomAreaView, layoutY, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        }

        // center the header text vertically in the space between the upper area and the continue button
        val contentBottom = b - t - paddingBottom
        // The button is pinned to the bottom first because its height bounds the area the text is
        // centred in.
        val buttonHeight = MarginViewGroup.layoutVerticalBottom(continueButton, contentBottom, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        val totalTextHeight = MarginViewGroup.getHeightWithMargins(headerView) + MarginViewGroup.getHeightWithMargins(subheaderView)
        val bottomTextAreaHeight = contentBottom - buttonHeight - layoutY
        // Half of the spare space goes above the header; if the text is taller than the area the
        // offset is negative and the header starts above layoutY.
        layoutY += (bottomTextAreaHeight - totalTextHeight) / 2
        layoutY += MarginViewGroup.layoutVerticalTop(headerView, layoutY, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        MarginViewGroup.layoutVerticalTop(subheaderView, layoutY, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)
    }

    companion object
}
