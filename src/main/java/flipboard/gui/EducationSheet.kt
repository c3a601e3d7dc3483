/*
 * Builds and shows a bottom-sheet dialog that holds an EducationSheetView with a title, an
 * optional description and up to two action buttons. Callers get an instance only through create
 * or createWithTitleRes. These fill in the texts, attach the view and set hideability and
 * outside-touch cancelling. Callers then chain setPrimaryAction, setSecondaryAction and
 * setOnCancelAction, each of which returns the same sheet, and finally call show. Both action
 * buttons dismiss the dialog before running their callback. setPrimaryActionText and
 * resetPrimaryAction switch the primary button in and out of its loading state.
 */
package flipboard.gui

import android.app.Activity
import android.support.annotation.StringRes
import android.view.View
import flipboard.toolbox.getStringOrNull
import flipboard.toolbox.setTextOrHide

/**
 * The private constructor means every instance comes from the companion factories, so the content
 * view is always set on the dialog before any setter or show runs.
 */
class EducationSheet private constructor(private val activity: Activity) {
    private val dialog = BottomSheetDialog(activity)
    private val contentView: EducationSheetView = EducationSheetView(activity)

    fun setPrimaryAction(@StringRes actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = {}): EducationSheet {
        return applyPrimaryAction(activity.getString(actionPrimaryResId), onPrimaryActionClick)
    }

    /**
     * Makes the button visible and replaces any earlier click listener. dismiss() is called before
     * the callback, so the callback runs after the sheet has been asked to close.
     */
    private fun applyPrimaryAction(text: CharSequence, onClick: () -> Unit): EducationSheet {
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.setText(text)
        contentView.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onClick()
        }
        return this
    }

    fun setSecondaryAction(@StringRes actionSecondaryResId: Int, onSecondaryActionClick: () -> Unit = {}): EducationSheet {
        return applySecondaryAction(activity.getString(actionSecondaryResId), onSecondaryActionClick)
    }

    private fun applySecondaryAction(text: CharSequence, onClick: () -> Unit): EducationSheet {
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.setText(text)
        contentView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onClick()
        }
        return this
    }

    /**
     * Unlike the action setters, this returns nothing and cannot be chained. It puts the primary
     * button into its loading state with the given text, and resetPrimaryAction undoes that.
     */
    fun setPrimaryActionText(text: CharSequence) {
        contentView.actionButtonPrimary.showLoading(text)
    }

    fun resetPrimaryAction() {
        contentView.actionButtonPrimary.hideLoading()
    }

    fun setOnCancelAction(onCancel: () -> Unit): EducationSheet {
        // Android calls the cancel listener for back presses and for outside touches when those
        // are allowed, but not for the dismiss() calls made by the action buttons.
        dialog.setOnCancelListener { onCancel() }
        return this
    }

    fun show() {
        // A finishing activity gets no sheet, so calling show on a sheet whose activity is going
        // away does nothing.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    companion object {
        fun create(activity: Activity, titleText: CharSequence, descriptionText: CharSequence? = null, hideable: Boolean = true, canceledOnTouchOutside: Boolean = false): EducationSheet {
            val eduSheet = EducationSheet(activity)
            // The description is nullable and is passed to setTextOrHide unchanged.
            eduSheet.contentView.titleTextView.setTextOrHide(titleText)
            eduSheet.contentView.descriptionTextView.setTextOrHide(descriptionText)
            eduSheet.dialog.setContentView(eduSheet.contentView)
            eduSheet.dialog.setHideable(hideable)
            eduSheet.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            return eduSheet
        }

        /**
         * descriptionResId defaults to 0 and is resolved with getStringOrNull, so the description
         * can reach create as null, while the title resource is always resolved with getString.
         */
        fun createWithTitleRes(activity: Activity, @StringRes titleResId: Int, @StringRes descriptionResId: Int = 0, hideable: Boolean = true, canceledOnTouchOutside: Boolean = false): EducationSheet {
            return create(
                    activity,
                    activity.getString(titleResId),
                    activity.getStringOrNull(descriptionResId),
                    hideable,
                    canceledOnTouchOutside
            )
        }
    }
}
