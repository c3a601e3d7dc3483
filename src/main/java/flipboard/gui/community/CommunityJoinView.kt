/*
 * Builds the prompt shown before joining a community group: a welcome title and description naming
 * the section, an avatar picker, and name and bio fields pre-filled from the user's flipboard
 * account. The join button is enabled only while both text fields hold non-blank text and an
 * avatar URL has been chosen. updateJoinButton recomputes this whenever either field changes or
 * the avatar chooser reports back. Clicking the button runs joinGroup, which saves the profile
 * first and sends the group join request only after that save completes. The caller's joinSuccess
 * runs once a join result arrives.
 */
package flipboard.gui.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.base.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.CommunityListResult
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityBinder

/**
 * navFrom is not stored as a field; only the click listener captures it, and it is passed on to
 * the join usage event. joinSuccess runs once for each join result that arrives.
 */
class CommunityJoinView(
        private val activity: FlipboardActivity,
        private val section: Section,
        navFrom: String,
        private val joinSuccess: () -> Unit) {

    /**
     * Inflated with no parent, so the caller has to add this view to a hierarchy itself.
     */
    val contentView: View

    private val titleView: TextView
    private val descriptionView: TextView

    private val avatarView: ImageView
    private val fullNameField: FLEditText
    private val bioField: FLEditText

    private val joinButton: IconButton
    /**
     * Holds the avatar selection for avatarView. Its avatarUrl is one of the three conditions for
     * enabling the join button, and the callback passed in re-runs updateJoinButton.
     */
    private val joinButtonColorHelper: AvatarChooser

    /**
     * Both limits come from integer resources and are compared against trimmed text lengths in the
     * field validators.
     */
    private val fullNameMaxLength: Int
    private val bioMaxLength: Int

    init {
        val inflater = LayoutInflater.from(activity)
        this.contentView = inflater.inflate(R.layout.community_group_join_view, null)

        titleView = contentView.findViewById(R.id.community_group_join_title)
        descriptionView = contentView.findViewById(R.id.community_group_join_description)

        avatarView = contentView.findViewById(R.id.community_group_join_avatar)
        fullNameField = contentView.findViewById(R.id.community_group_join_full_name)
        bioField = contentView.findViewById(R.id.community_group_join_bio)

        joinButton = contentView.findViewById(R.id.community_group_join_button)

        joinButtonColorHelper = AvatarChooser(activity, avatarView, { updateJoinButton() })

        fullNameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
        bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

        titleView.text = Format.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.displayTitle)
        descriptionView.text = Format.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.displayTitle)

        // One watcher is shared by both fields, so an edit to either one re-evaluates the join
        // button.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButton()
            }
        }

        val account = FlipboardManager.instance.user.getAccountForService("flipboard")

        // The text is set before the listener is attached, so this prefill does not fire the
        // watcher; the explicit updateJoinButton call at the end of init sets the first button
        // state instead.
        fullNameField.setText(account?.getName())
        fullNameField.addTextChangedListener(watcher)
        // Lengths are measured after trimming, so "   " counts as 0 and gets the required message,
        // and only trimmed text longer than fullNameMaxLength gets the too-long message.
        // errorMessage is set before returning false. updateJoinButton applies none of these
        // length limits.
        fullNameField.addValidator(object : com.rengwuxian.materialedittext.validation.METValidator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                return if (charSequence.trim().length == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    false
                } else if (charSequence.trim().length > fullNameMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    false
                } else {
                    true
                }
            }
        })

        val description: String? = account?.userService?.description

        bioField.setText(description)
        bioField.addTextChangedListener(watcher)
        // Same rules as the name validator, but checked against bioMaxLength.
        bioField.addValidator(object : com.rengwuxian.materialedittext.validation.METValidator("") {
            override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                return if (charSequence.trim().length == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    false
                } else if (charSequence.trim().length > bioMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    false
                } else {
                    true
                }
            }
        })

        // Computes the initial enabled state, because the prefilled text did not trigger the
        // watcher.
        updateJoinButton()

        joinButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                joinGroup(navFrom)
            }
        })
    }

    /**
     * Requires all three inputs. For example, a filled name and a chosen avatar with a blank bio
     * leave the button disabled and drawn in white_30.
     */
    private fun updateJoinButton() {
        val valid = !fullNameField.text.isNullOrBlank() &&
                !bioField.text.isNullOrBlank() &&
                joinButtonColorHelper.avatarUrl != null
        joinButton.setTextColor(getColor(activity, if (valid) R.color.white else R.color.white_30))
        joinButton.isEnabled = valid
    }

    private fun joinGroup(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Without a flipboard account nothing happens: no loading state is shown and no request is
        // made.
        val account = flipboardManager.user.getAccountForService("flipboard") ?: return
        // Trimmed values are both sent and stored locally, so " Ann " is saved as "Ann".
        val fullName = fullNameField.text?.trim()?.toString()
        val bio = bioField.text?.trim()?.toString()
        val avatarUrl = joinButtonColorHelper.avatarUrl
        joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))
        // doOnCompleted runs only when the profile update completes, so the join request below is
        // never sent after a failed save.
        ActivityBinder.bindTo(observeOnMain(flipboardManager.updateUserProfile(fullName, avatarUrl, bio, account.screenName)), activity).doOnCompleted(object : rx.functions.Action0 {
            override fun call() {
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.type, section.feedType)
                event.set(UsageEvent.CommonEventData.method, "save_profile")
                event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                event.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
                event.submit()
                // The local account is changed only after the server accepted the profile update.
                account.setName(fullName)
                account.userService?.description = bio
                account.setProfileImageUrl(avatarUrl)
                // success is captured by the callbacks below. doOnNext sets it to 1, and
                // doOnUnsubscribe reads it when the join stream ends, so the join event reports 0
                // if the request errored or produced no result.
                var success = 0
                // The join target comes from section.meta2, and the request is subscribed on the
                // io scheduler.
                val joinObservable = flipboardManager.flapClient.client.joinCommunityGroup(section.meta2.getJoinTarget()).subscribeOn(rx.schedulers.Schedulers.io())
                observeOnMain(ActivityBinder.bindTo(joinObservable, activity)).doOnNext(object : rx.functions.Action1<CommunityListResult> {
                    override fun call(result: CommunityListResult) {
                        joinSuccess()
                        success = 1
                    }
                }).doOnError(object : rx.functions.Action1<Throwable> {
                    override fun call(error: Throwable) {
                        activity.toast.showError(activity.resources.getString(R.string.something_wrong_error_message))
                    }
                }).doOnUnsubscribe(object : rx.functions.Action0 {
                    // Runs when the join subscription ends after either outcome. It is the only
                    // place the loading state is cleared once the profile save has succeeded.
                    override fun call() {
                        joinButton.hideLoading()
                        val joinEvent = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
                        joinEvent.set(UsageEvent.CommonEventData.type, section.feedType)
                        joinEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        joinEvent.set(UsageEvent.CommonEventData.success, success)
                        joinEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        joinEvent.submit()
                    }
                }).subscribe(EmptySubscriber())
            }
        }).doOnError(object : rx.functions.Action1<Throwable> {
            // Profile save failed, so the join stage never starts. The loading state is cleared
            // here, and a message different from the join failure is shown.
            override fun call(error: Throwable) {
                joinButton.hideLoading()
                activity.toast.showError(activity.resources.getString(R.string.updateaccount_failed_title))
            }
        }).subscribe(EmptySubscriber())
    }
}
