/*
 * Shows a full-screen cover for a magazine invite: a default background image, the invite title,
 * the author's avatar and byline, and an education sheet with accept and "not now" buttons.
 * bindInvite fills every view and wires the buttons, then adds the sheet as a child. Accepting
 * first checks for a pending account, then shows a loading state while acceptContributorInvite
 * runs, and forwards its result to onDismissed. "Not now" reports false instead. Measuring and
 * layout stack the cover above the sheet over the background image, all within one display height.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.acceptContributorInvite
import flipboard.gui.section.showAccountRequiredDialog
import flipboard.model.Invite
import flipboard.service.ConfigAccessor
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.util.AccountHelper
import flipboard.util.ActivityBinder
import flipboard.util.ImageLoader

class MagazineInviteCoverView(context: Context) : MarginViewGroup(context) {
    private val coverView: View by ViewBindings.bindView(this, R.id.private_magazine_accept_cover_layout)
    private val backgroundImageView: FLMediaView by ViewBindings.bindView(this, R.id.private_magazine_accept_cover_image)
    private val titleTextView: TextView by ViewBindings.bindView(this, R.id.private_magazine_accept_cover_title)
    private val avatarImageView: FLMediaView by ViewBindings.bindView(this, R.id.private_magazine_accept_cover_avatar)
    private val authorTextView: TextView by ViewBindings.bindView(this, R.id.private_magazine_accept_cover_author)
    /**
     * Border width, in pixels, drawn in white around the author avatar.
     */
    private val borderThicknessPx: Int by ViewBindings.bindDimen(this, R.dimen.facepile_border_thickness)
    /**
     * Built in init but only added as a child by bindInvite.
     */
    private val dialog: EducationSheetView

    init {
        LayoutInflater.from(context).inflate(R.layout.private_group_magazine_accept_invite_cover, this)
        // Needs the hosting activity, so this view must be created with a context that
        // ActivityBinder can resolve to one.
        dialog = EducationSheetView(ActivityBinder.getActivity(this))
    }

    /**
     * Bind a new cover to the view.  This is a one-time bind, invoking this function more than once can have undefined
     * behavior.
     */
    fun bindInvite(section: Section, invite: Invite, onDismissed: (acceptedInvite: Boolean) -> Unit) {
        titleTextView.text = invite.title
        ImageLoader.with(context)
                .load(ConfigAccessor.getConfig().defaultMagazineImageURLString)
                .into(backgroundImageView)

        // The avatar is only loaded when the invite has an author image; otherwise the avatar view
        // keeps whatever it showed before.
        invite.authorImage?.let {
            ImageLoader.with(ActivityBinder.getActivity(this))
                    .border(borderThicknessPx, Color.WHITE)
                    .load(invite.authorImage)
                    .into(avatarImageView)
        }

        authorTextView.text = ActivityBinder.getActivity(this)
                .getString(R.string.toc_magazine_byline, invite.authorDisplayName)

        dialog.titleTextView.setText(R.string.group_magazine_accept_invite_dialog_title)
        // The sheet message is built from a format string filled with the author's display name
        // and the invite title, in that order.
        dialog.descriptionTextView.text = Format.format(
                ActivityBinder.getActivity(this)
                        .getString(R.string.group_magazine_accept_invite_dialog_message),
                invite.authorDisplayName, invite.title)
        dialog.actionButtonPrimary.setText(R.string.accept_button)
        dialog.actionButtonPrimary.visibility = View.VISIBLE
        dialog.actionButtonPrimary.setOnClickListener {
            // With a pending account, acceptance runs only from the account-required dialog's
            // callback; otherwise it runs straight away.
            if (AccountHelper.hasPendingAccount()) {
                showAccountRequiredDialog(ActivityBinder.getActivity(this), section, invite) {
                    acceptInvite(section, invite, onDismissed)
                }
            } else {
                acceptInvite(section, invite, onDismissed)
            }
        }

        dialog.actionButtonSecondary.visibility = View.VISIBLE
        dialog.actionButtonSecondary.setText(R.string.not_now_button)
        // "Not now" reports false to onDismissed and does nothing else here.
        dialog.actionButtonSecondary.setOnClickListener(DismissClickListener(onDismissed))

        // The sheet joins the view tree only here, after all its text and listeners are set.
        addView(dialog)
    }

    private fun acceptInvite(section: Section, invite: Invite, onDismissed: (acceptedInvite: Boolean) -> Unit) {
        // The primary button keeps its loading state until acceptContributorInvite calls back.
        dialog.actionButtonPrimary.showLoading(resources.getString(R.string.accepting_contributor_invite))
        // The callback hides the loading state before passing the accepted flag on, so onDismissed
        // sees the button back in its normal state.
        acceptContributorInvite(ActivityBinder.getActivity(this), section, invite) { accepted ->
            dialog.actionButtonPrimary.hideLoading()
            onDismissed(accepted)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height comes from the display, not from heightMeasureSpec, so the cover always
        // claims one full display height.
        val coverHeight = DisplayUtil.getDisplayHeight()
        setMeasuredDimension(width, coverHeight)
        measureChildNoMargins(backgroundImageView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(coverHeight, View.MeasureSpec.EXACTLY))
        // The sheet gets at most the display height and sizes itself within that.
        measureChildNoMargins(dialog, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(coverHeight, View.MeasureSpec.AT_MOST))
        val dialogHeight = MarginViewGroup.getHeightWithMargins(dialog)
        // The sheet's height, including margins, is passed as height already used. For example,
        // with a 1920 px display and a 600 px sheet, the cover view is measured against the
        // remaining 1320 px, less its own margins.
        measureChildWithMargins(coverView, widthMeasureSpec, 0, View.MeasureSpec.makeMeasureSpec(coverHeight, View.MeasureSpec.EXACTLY), dialogHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var margin = 0
        // The background image is laid out from the top across the full width, behind the other
        // children.
        MarginViewGroup.layoutVerticalTop(backgroundImageView, 0, 0, r - l, Gravity.CENTER)
        // The value returned for the cover view becomes the sheet's offset, which places the sheet
        // below the cover.
        margin += MarginViewGroup.layoutVerticalTop(coverView, 0, 0, r - l, Gravity.CENTER_HORIZONTAL)
        MarginViewGroup.layoutVerticalTop(dialog, margin, 0, r - l, Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Reports a declined invite; removing the view is left to whoever handles onDismissed.
     */
    private class DismissClickListener(val onDismissed: (acceptedInvite: Boolean) -> Unit) :
            View.OnClickListener {
        override fun onClick(v: View) {
            onDismissed(false)
        }
    }
}
