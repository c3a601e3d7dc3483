/*
 * Builds and shows a bottom-sheet dialog whose body is a vertical list of tappable action rows,
 * dividers, headers, custom views and an optional busy spinner. Each add method appends its view
 * to actionList in call order and returns the sheet, so calls chain. Rows, custom views and the
 * busy view raise actionCount, which show() checks before putting bottomSheetContent into the
 * dialog. Row clicks go through ActionClickListener, which runs the caller's callback and then may
 * dismiss the dialog.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.ViewBindings
import flipboard.resources.Resources2
import flipboard.toolbox.getColor
import flipboard.toolbox.setDrawableOrHide
import flipboard.toolbox.setTextOrHide

class ActionSheet(private val context: Context) {
    private val dialog: BottomSheetDialog = BottomSheetDialog(context)
    /**
     * Inflated without a parent; it only becomes the dialog's content when show() runs.
     */
    private val bottomSheetContent: ViewGroup = LayoutInflater.from(context).inflate(Resources2.Layout2.bottom_sheet_content_view, null) as ViewGroup
    private val actionList: ViewGroup = bottomSheetContent.findViewById<ViewGroup>(Resources2.Id.bottom_sheet_content_view)
    private val doneButton: View = bottomSheetContent.findViewById<View>(Resources2.Id.bottom_sheet_done_button)

    private val dividerHeight: Int by ViewBindings.lazyDimensionPixelSize(context, Resources2.Dimen.item_divider_thickness)
    private val dividerSideMargin: Int by ViewBindings.lazyDimensionPixelSize(context, Resources2.Dimen.item_space_overflow)

    private val dividerDefaultColor: Int by ViewBindings.lazyColor(context, Resources2.ColorRes.lightgray_background)
    private val textDefaultColor: Int by ViewBindings.lazyColor(context, Resources2.ColorRes.black)
    private val iconDefaultColor: Int by ViewBindings.lazyColor(context, Resources2.ColorRes.black)

    private var busyView: BusyViewContainer? = null
    /**
     * Counts only rows, custom views and the busy view; dividers and headers are not counted, so a
     * sheet holding just those will not show.
     */
    private var actionCount = 0

    companion object {
        fun create(context: Context): ActionSheet = ActionSheet(context)
    }

    /**
     * Resource ids of 0 mean "not given": a 0 title adds nothing, and a 0 colour falls back to the
     * defaults, e.g. titleColor 0 gives textDefaultColor (black), while a non-zero id is resolved
     * through getColor before delegating to addAction.
     */
    fun addActionFromResources(title: Int,
                               subtitle: Int = 0,
                               titleColor: Int = 0,
                               descriptionColor: Int = 0,
                               iconRes: Int = 0,
                               iconColor: Int = 0,
                               showSelectedIcon: Boolean = false,
                               selectedIcon: Drawable? = null,
                               dismissOnClick: Boolean = true,
                               onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        if (title == 0) {
            return this
        }

        val titleString = context.resources.getString(title)
        val subtitleString = if (subtitle != 0) context.resources.getString(subtitle) else null
        val colorTitle = if (titleColor != 0) getColor(context, titleColor) else textDefaultColor
        val colorDescription = if (descriptionColor != 0) getColor(context, descriptionColor) else textDefaultColor
        val iconDrawable = if (iconRes != 0) ContextCompat.getDrawable(context, iconRes) else null
        val colorIcon = if (iconColor != 0) getColor(context, iconColor) else iconDefaultColor

        return addAction(titleString, subtitleString, colorTitle, colorDescription, iconDrawable, colorIcon, showSelectedIcon, selectedIcon, dismissOnClick, onActionClickListener)
    }

    /**
     * Colours here are already resolved colour values, not resource ids. A blank title such as "
     * " returns the sheet unchanged and leaves actionCount as it was.
     */
    fun addAction(title: CharSequence,
                  subtitle: CharSequence? = null,
                  titleColor: Int = textDefaultColor,
                  descriptionColor: Int = textDefaultColor,
                  icon: Drawable? = null,
                  iconColor: Int = iconDefaultColor,
                  showSelectedIcon: Boolean = false,
                  selectedIcon: Drawable? = null,
                  dismissOnClick: Boolean = true,
                  onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        if (title.isBlank()) {
            return this
        }

        val holder = ActionListItemHolder(actionList)
        // The listener holds this row's holder, so the callback can reach this row's views.
        holder.itemView.setOnClickListener(ActionClickListener(holder, this, onActionClickListener, dismissOnClick, title, titleColor, subtitle, descriptionColor, selectedIcon, icon, iconColor, showSelectedIcon))
        holder.titleView.text = title
        holder.titleView.setTextColor(titleColor)
        holder.descriptionView.setTextOrHide(subtitle)
        holder.descriptionView.setTextColor(descriptionColor)

        // selectedIcon is shown at the end of the title text, spaced by the small item gap.
        if (selectedIcon != null) {
            holder.titleView.setCompoundDrawables(null, null, selectedIcon, null)
            holder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(Resources2.Dimen.item_space_small)
        }

        holder.iconView.setDrawableOrHide(icon)
        holder.iconView.setColorFilter(iconColor)
        // The separate selected-icon view is hidden with GONE, so it takes no space unless
        // showSelectedIcon is true.
        holder.selectedIconView.visibility = if (showSelectedIcon) View.VISIBLE else View.GONE

        actionList.addView(holder.itemView)
        actionCount++
        return this
    }

    /**
     * color is a colour resource id; 0 uses the light-gray default. The divider is dividerHeight
     * tall, spans the list width and is inset by dividerSideMargin on both sides.
     */
    fun addDivider(color: Int = 0): ActionSheet {
        val divider = View(context)
        val backgroundColor = if (color != 0) getColor(context, color) else dividerDefaultColor
        divider.setBackgroundColor(backgroundColor)

        val dividerLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        dividerLayoutParams.leftMargin = dividerSideMargin
        dividerLayoutParams.rightMargin = dividerSideMargin

        actionList.addView(divider, dividerLayoutParams)
        return this
    }

    fun addHeaderResource(headerRes: Int): ActionSheet {
        val headerResString = actionList.context.resources.getString(headerRes)
        return addHeader(headerResString)
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflated against actionList only to get its layout params; it is attached explicitly on
        // the next lines.
        val header = LayoutInflater.from(context).inflate(Resources2.Layout2.action_list_info_header, actionList, false) as TextView
        header.text = headerText
        actionList.addView(header)
        return this
    }

    /**
     * Shows the done button and, when the dialog appears, forces the bottom sheet to fully
     * expanded so the button is visible. Setting it replaces any show listener set earlier on the
     * dialog.
     */
    fun setConfirmListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener {
            // The sheet container is looked up by the design library's own bottom-sheet id inside
            // the dialog.
            val behavior = BottomSheetBehavior.from<View>(dialog.findViewById<View>(android.support.design.R.id.design_bottom_sheet))
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Custom views count as actions, so a sheet built only from them can be shown.
     */
    fun addCustomView(view: View): ActionSheet {
        actionList.addView(view)
        actionCount++
        return this
    }

    fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * Returns an unattached view with actionList's layout params; pass it to addCustomView to
     * place and count it.
     */
    fun inflateView(layoutRes: Int): View {
        val view = LayoutInflater.from(context).inflate(layoutRes, actionList, false)
        return view
    }

    fun show() {
        // With no counted entries the sheet is not shown at all; the problem is reported and the
        // call returns.
        if (actionCount < 1) {
            CrashReporter.reportException(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }
        dialog.setContentView(bottomSheetContent)
        dialog.show()
    }

    /**
     * Repeated calls with the same value do nothing: true adds at most one spinner and bumps
     * actionCount, false removes it and decrements, so a sheet whose only entry is the spinner
     * still counts as showable.
     */
    fun setBusy(busy: Boolean): ActionSheet {
        if (busy && busyView == null) {
            val busyView = BusyViewContainer(context)
            actionList.addView(busyView)
            actionCount++
            this.busyView = busyView
        } else if (!busy && busyView != null) {
            actionList.removeView(busyView)
            actionCount--
            busyView = null
        }

        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    private class ActionClickListener(private val holder: ActionListItemHolder,
                                      private val actionSheet: ActionSheet,
                                      private val onActionClickListener: (ActionListItemHolder) -> Unit,
                                      private val dismissOnClick: Boolean,
                                      private val title: CharSequence,
                                      private val titleColor: Int,
                                      private val subtitle: CharSequence?,
                                      private val descriptionColor: Int,
                                      private val selectedIcon: Drawable?,
                                      private val icon: Drawable?,
                                      private val iconColor: Int,
                                      private val showSelectedIcon: Boolean) : View.OnClickListener {
        /**
         * The callback runs before any dismiss, so it can still act on the row while the sheet is
         * open; dismissOnClick false keeps the sheet up.
         */
        override fun onClick(v: View) {
            onActionClickListener(holder)
            if (dismissOnClick) {
                actionSheet.dialog.dismiss()
            }
        }
    }
}
