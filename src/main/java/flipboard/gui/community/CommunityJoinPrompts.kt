/*
 * Provides the two join flows for a community section: a prompt dialog that invites joining, and a
 * bottom sheet that carries out the join. showJoinPrompt shows an OptionDialogFragment, and its
 * JoinPromptListener opens the sheet on the positive button, with usage events for display and
 * each button. When the sheet's CommunityJoinView reports completion, the sheet closes, the
 * section is marked as a member, and both a MembershipChanged event and a COMMUNITY_GROUP_UPDATED
 * user message are posted. CommunityJoinButton instances listen for that event.
 */
package flipboard.gui.community

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.method
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type

object CommunityJoinPrompts {
    @JvmField val instance: CommunityJoinPrompts = this

    class JoinPromptListener(
        private val optionDialog: OptionDialogFragment,
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String
    ) : DialogListenerAdapter() {

        override fun onPositiveClick(dialog: DialogFragment) {
            // The activity comes from the dialog's context, and the cast throws if that is not a
            // FlipboardActivity. The sheet gets "join_group_prompt" as its nav_from, not the
            // navFrom held here.
            showJoinSheet(optionDialog.context as FlipboardActivity, section, "join_group_prompt")
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(method, "tap_join")
                .set(type, "join_group_prompt")
                .set(section_id, section.remoteId)
                .set(nav_from, navFrom)
                .submit()
        }

        /**
         * "Maybe later" only logs; nothing else happens.
         */
        override fun onNegativeClick(dialog: DialogFragment) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(method, "tap_maybe_later")
                .set(type, "join_group_prompt")
                .set(section_id, section.remoteId)
                .set(nav_from, navFrom)
                .submit()
        }
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)

        // The callback runs when the join view reports completion. The member flag is set before
        // the events are posted, so listeners that re-read meta2.isMember() see true.
        sheet.setContentView(CommunityJoinView(activity, section, navFrom) {
            sheet.dismiss()

            section.meta2.setMember(true)
            Section.sectionEventsBus.post(Section.SectionChange.MembershipChanged(section))
            FlipboardManager.instance.user
                .messageBus
                .post(User.UserEvent(User.Message.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.user, null))
        }.contentView)

        // design_bottom_sheet is the frame BottomSheetDialog wraps the content in. Setting the
        // peek height to the full screen height makes the sheet open fully rather than partly.
        val bottomSheet = sheet.findViewById<View>(android.support.design.R.id.design_bottom_sheet) as FrameLayout
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.setPeekHeight(DisplayUtil.getScreenHeight())

        sheet.show()
    }

    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        OptionDialogFragment().also {
            // The prompt text is a format string filled with the section's display title.
            it.setMessage(activity.getString(R.string.community_group_join_prompt_message, section.displayTitle))
            it.setPositiveTextRes(R.string.community_group_join_button_text)
            it.setNegativeTextRes(R.string.maybe_later)

            it.setListener(JoinPromptListener(it, activity, section, navFrom))
            it.showInActivity(activity, "join_group_prompt")
        }

        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            .set(type, "join_group_prompt")
            .set(section_id, section.remoteId)
            .set(nav_from, navFrom)
            .submit()
    }
}
