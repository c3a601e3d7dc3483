/*
 * Builds a community join button from a layout and keeps its background and label in step with the
 * section's membership. A tap sends a user with a pending account through login and then rechecks
 * membership against the server's community list. Otherwise a member gets a leave confirmation
 * dialog and a non-member gets the join bottom sheet from CommunityJoinPrompts. While attached to
 * a window, the button watches Section.sectionEventsBus and redraws on a MembershipChanged event
 * for the same remote id, which is how a join finished in the sheet reaches it. LeaveGroupListener
 * calls the server, clears the member flag and logs usage events.
 */
package flipboard.gui.community

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.method
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.util.AccountHelper
import flipboard.util.bindTo
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class CommunityJoinButton(private val activity: FlipboardActivity, section: Section, navFrom: String) {
    /**
     * Inflated with a null parent, and this class never adds it to any hierarchy itself; it is
     * exposed so the creator can place it.
     */
    val joinButton = LayoutInflater.from(activity).inflate(R.layout.community_group_join_button, null) as TextView
    private val navFrom: String

    init {
        this.navFrom = navFrom
        // The first state comes from cached section metadata, before any click or event arrives.
        updateJoinButton(section.meta2.isMember())
        joinButton.setOnClickListener {
            if (AccountHelper.hasPendingAccount()) {
                AccountLoginActivity.launchForResult(activity, false, false, "group", 1337, false) { resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        // After a successful login, membership is recomputed from the server's
                        // list of the user's communities. This path redraws the button but does
                        // not write section.meta2.
                        observeOnMain(FlipboardManager.instance.flapClient.fetchUserCommunities()).doOnNext { communities ->
                            var isMember = false
                            // The magazine target is preferred and the join target is used only
                            // when it is null; a community whose magazineTarget equals that value
                            // counts as membership.
                            val target = section.meta2.getMagazineTarget() ?: section.meta2.getJoinTarget()
                            // An empty list leaves isMember false, so the button shows the join
                            // state.
                            if (communities.isNotEmpty()) {
                                for (magazine in communities) {
                                    if (magazine.magazineTarget == target) {
                                        isMember = true
                                        break
                                    }
                                }
                            }

                            updateJoinButton(isMember)
                        }.subscribe(EmptySubscriber())
                    }
                }
            }
            else {
                // The choice reads the cached meta2 flag, which the leave and join flows update
                // once the server has confirmed.
                if (section.meta2.isMember()) {
                    showLeaveDialog(section)
                }
                else {
                    showJoinSheet(section)
                }
            }
        }
        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A subscription is made on every attach, and the filter drops events for other
                // sections. The button then re-reads meta2 rather than taking state from the
                // event.
                observeOnMain(Section.sectionEventsBus.events().bindTo(joinButton))
                        .filter(Func1<Section.SectionChange, Boolean> { it is Section.SectionChange.MembershipChanged && it.section.isSameRemoteId(section) })
                        .doOnNext { _ -> updateJoinButton(section.meta2.isMember()) }
                        .subscribe(EmptySubscriber())
            }

            override fun onViewDetachedFromWindow(v: View) {

            }
        })
    }

    /**
     * Background and text always change together; for example, true selects the joined drawable
     * and the joined string.
     */
    private fun updateJoinButton(isMember: Boolean) {
        joinButton.setBackgroundResource(if (isMember) R.drawable.community_join_button_background_joined else R.drawable.community_join_button_background_join)
        joinButton.text = activity.resources.getString(if (isMember) R.string.community_group_joined_button_text else R.string.community_group_join_button_text)
    }

    private fun showJoinSheet(section: Section) {
        CommunityJoinPrompts.showJoinSheet(activity, section, navFrom)
    }

    /**
     * This is an inner class so it can read the outer navFrom and call updateJoinButton on this
     * button.
     */
    inner class LeaveGroupListener(
        private val optionDialog: OptionDialogFragment,
        private val message: String,
        private val section: Section
    ) : DialogListenerAdapter() {

        override fun onPositiveClick(dialog: DialogFragment) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(method, "tap_leave")
                .set(type, "leave_group_dialog")
                .set(section_id, section.remoteId)
                .set(nav_from, navFrom)
                .submit()

            // Becomes 1 once the leave request succeeds; reported in the final usage event
            var success = 0
            // The request runs on the io scheduler, and observeOnMain delivers results where the
            // button and meta2 can be changed.
            observeOnMain(FlipboardManager.instance.flapClient.client
                    .leaveCommunityGroup(section.meta2.getJoinTarget())
                    .subscribeOn(Schedulers.io())
                    .bindTo(activity))
                    .doOnNext { _ ->
                        success = 1

                        // Local state changes only after the server succeeds; on error meta2 and
                        // the button stay joined.
                        section.meta2.setMember(false)

                        updateJoinButton(false)

                        // Notifies the user's message bus that community groups changed.
                        FlipboardManager.instance.user.messageBus.post(User.UserEvent(User.Message.COMMUNITY_GROUP_UPDATED, FlipboardManager.instance.user, null))
                    }
                    .doOnError(Action1<Throwable> {
                        // The error path only shows a toast, so success stays 0.
                        activity.toast.showError(optionDialog.resources.getString(R.string.something_wrong_error_message))
                    })
                    .doOnUnsubscribe(Action0 {
                        // This runs when the subscription ends, after either success or error, so
                        // success records whether doOnNext ran first.
                        UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                            .set(UsageEvent.CommonEventData.type, section.feedType)
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.success, success)
                            .set(nav_from, navFrom)
                            .submit()
                    })
                    .subscribe(EmptySubscriber())
        }

        /**
         * Cancel only logs the tap; membership and the button are left as they were.
         */
        override fun onNegativeClick(dialog: DialogFragment?) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(method, "tap_cancel")
                .set(type, "leave_group_dialog")
                .set(section_id, section.remoteId)
                .set(nav_from, navFrom)
                .submit()
        }
    }

    private fun showLeaveDialog(section: Section) {
        // The dialog message is the leave template filled with the section's display title.
        val message = Format.format(activity.resources.getString(R.string.community_group_leave_dialog_message), section.displayTitle)

        OptionDialogFragment().also {
            it.setTitleRes(R.string.community_group_leave_group_dialog_title)
            it.setMessage(message)
            it.setNegativeTextRes(R.string.cancel_button)
            it.setPositiveTextRes(R.string.community_group_confirm_leave)

            // The listener gets the dialog itself, whose resources supply the error toast text.
            it.setListener(LeaveGroupListener(it, message, section))
            it.showInActivity(activity, "leave_community_group")
        }

        // The display event is submitted right after the dialog is asked to show.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            .set(type, "leave_group_dialog")
            .set(section_id, section.remoteId)
            .set(nav_from, navFrom)
            .submit()
    }
}
