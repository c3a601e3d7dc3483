/*
 * A custom margin-aware view group that inflates the edu_sheet layout on a brand-red background
 * and exposes the title, description and two action buttons that EducationSheet fills in.
 * onMeasure takes the full width it is given and a height equal to the three children's heights
 * with margins. onLayout stacks the title and description from the top and pins the action row to
 * the bottom, aligned to the end edge.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.resources.R
import flipboard.toolbox.getColor

class EducationSheetView(context: Context) : MarginViewGroup(context) {
    init {
        // The layout is inflated directly into this group, so the bound children are laid out by
        // the onMeasure and onLayout below.
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
        setBackgroundColor(getColor(context, R.color.brand_red))
    }

    val titleTextView: TextView by bind(R.id.edu_sheet_title)

    val descriptionTextView: TextView by bind(R.id.edu_sheet_description)

    private val actionWrapper: LinearLayout by bind(R.id.edu_sheet_action_wrapper)

    val actionButtonPrimary: IconButton by bind(R.id.edu_sheet_action_primary)

    val actionButtonSecondary: IconButton by bind(R.id.edu_sheet_action_secondary)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        titleTextView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
        descriptionTextView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
        actionWrapper.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
        // Padding is not part of this sum. For example, a title of 40, a description of 60 and an
        // action row of 48, margins included, measure to a height of 148.
        val height =
                titleTextView.heightWithMargins + descriptionTextView.heightWithMargins + actionWrapper.heightWithMargins
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val xLeft = paddingLeft
        var yTop = paddingTop
        // Layout coordinates are relative to this view, hence right - left. With left 0, right
        // 1080 and paddingRight 32, xRight is 1048.
        val xRight = right - left - paddingRight
        val yBottom = bottom - top - paddingBottom
        // yTop moves forward by the value the title's layout call returns, so the description is
        // placed below the title.
        yTop += titleTextView.layoutVerticalTop(yTop, xLeft, xRight, Gravity.START)
        descriptionTextView.layoutVerticalTop(yTop, xLeft, xRight, Gravity.START)
        // The action row is anchored to the bottom inner edge on its own, so it does not depend on
        // where the description ends.
        actionWrapper.layoutVerticalBottom(yBottom, xLeft, xRight, Gravity.END)
    }
}
