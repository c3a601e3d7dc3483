/*
 * Lets the signed-in user edit their account name, username, bio, avatar and profile privacy.
 * onCreate inflates the layout, wires the listeners and fills the fields from the account for the
 * "flipboard" service, closing at once if there is no such account. Every edit re-runs the
 * validators through unregisterReceivers, which enables the save button only when all three fields
 * pass. Saving hands the trimmed values to FlipboardManager.updateAccount and reacts to its
 * callback. Flipping the privacy switch asks for confirmation, then calls the server and either
 * stores the result or flips the switch back.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

import flipboard.core.R
import flipboard.gui.UsernameEditText
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.dialog.DismissableProgressDialog
import flipboard.gui.dialog.FLAlertDialog
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardManager.UpdateAccountMessage
import flipboard.service.ConfigStore
import flipboard.toolbox.Observer
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.subscribeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.NavigationHelper
import flipboard.util.ShareHelper

class UpdateAccountActivity : BaseActivity() {
    private val nameEditText: MaterialEditText by bindView(R.id.update_account_name_edittext)
    private val usernameEditText: UsernameEditText by bindView(R.id.update_account_edit_username)
    private val bioEditText: MaterialEditText by bindView(R.id.update_account_edit_bio)
    private val privateToggleSwitch: CompoundButton by bindView(R.id.update_account_toggle_private)
    private val changePasswordButton: TextView by bindView(R.id.update_account_password)
    private val actionBarButton: TextView by bindView(R.id.update_button)

    private val userFullNameMaxLength: Int by bindDimen(R.integer.user_full_name_max_length)
    private val userBioMaxLength: Int by bindDimen(R.integer.user_bio_max_length)

    private lateinit var avatarChooserComponent: AvatarChooser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so none of the bound views below are touched when the
        // activity is already closing.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.updateaccount)

        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked -> confirmPrivacyChange(isChecked) }
        changePasswordButton.setOnClickListener { GenericActivity.start(this, GenericActivity.TYPE_CHANGE_PASSWORD) }
        actionBarButton.setOnClickListener { submitAccountUpdate() }
        findViewById<View>(R.id.update_account_toggle_private_container).setOnClickListener { privateToggleSwitch.toggle() }

        // Without this account there is nothing to edit: the screen closes and the missing-account
        // handling runs. Returning here leaves avatarChooserComponent uninitialized and the fields
        // empty.
        val account = FlipboardManager.instance.user.getAccountForService("flipboard") ?: run {
            finish()
            ShareHelper.handleMissingAccount(null, null, "flipboard", true)
            return
        }

        avatarChooserComponent = AvatarChooser(this, findViewById<ImageView>(R.id.update_account_avatar))
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                unregisterReceivers()
            }
        })
        nameEditText.addValidator(object: METValidator("") {
            // Sets errorMessage to the reason before returning false. An empty name gets the
            // required message, and a name longer than userFullNameMaxLength gets the too-long
            // message. With a limit of 40, a 41-character name fails and a 40-character name
            // passes.
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                if (text.isEmpty()) {
                    this@UpdateAccountActivity.getString(R.string.fl_account_reason_required).also { errorMessage = it}
                } else if (text.length > userFullNameMaxLength) {
                    this@UpdateAccountActivity.getString(R.string.fl_account_reason_too_long).also { errorMessage = it }
                } else {
                    return true
                }
                return false
            }
        })
        usernameEditText.setText(account.screenName)
        usernameEditText.onStateChanged = { unregisterReceivers() }
        bioEditText.setText(account.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                unregisterReceivers()
            }
        })
        bioEditText.addValidator(object: METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                // Only the length is checked and no message is set, so an empty bio is valid.
                return text.length <= userBioMaxLength
            }
        })
        // Set after the listener was attached above. If this changes the switch,
        // confirmPrivacyChange finds the stored value equal to the new state and returns without
        // showing a dialog.
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.privateProfile

        val moreButton = findViewById<View>(R.id.update_account_more)
        moreButton.setOnClickListener { NavigationHelper.openWebUrl(this, null, FlipboardManager.instance.resolveUrl(ConfigStore.getConfig().accountHelpURLString), "profile") }
    }

    private fun confirmPrivacyChange(isPrivate: Boolean) {
        // This check keeps the toggles below from looping. Each revert or cancel flips the switch
        // back to the stored value, which fires the listener again and ends here.
        if (FlipboardManager.instance.user.privateProfile == isPrivate) {
            return
        }
        val titleRes: Int
        val messageRes: Int
        val positiveButtonLabelRes: Int
        if (isPrivate) {
            titleRes = R.string.private_account_confirm_alert_title
            messageRes = R.string.private_account_confirm_alert_message
            positiveButtonLabelRes = R.string.private_account_confirm_button
        } else {
            titleRes = R.string.public_account_confirm_alert_title
            messageRes = R.string.public_account_confirm_alert_message
            positiveButtonLabelRes = R.string.ok_button
        }
        val builder = FLAlertDialog.AlertDialogBuilder(this)
        builder.setTitle(titleRes)
        builder.setMessage(messageRes)
        // The stored setting changes only after the server answers with success, and it then takes
        // the server's value. A failed answer or an error flips the switch back and shows a
        // generic error.
        builder.setPositiveButton(positiveButtonLabelRes) { _, _ ->
            FlipboardManager.instance.flapClient.client
                    .updateUserProfilePrivacy(isPrivate)
                    .subscribeOnIo()
                    .subscribeOnMain()
                    .subscribe(object : EmptySubscriber<UserInfo>() {
                        override fun onNext(userInfo: UserInfo) {
                            if (userInfo.success) {
                                FlipboardManager.instance.user.privateProfile = userInfo.privateProfile
                                FlipboardManager.instance.user.save()
                            } else {
                                revert()
                            }
                        }

                        override fun onError(throwable: Throwable) {
                            revert()
                        }

                        // Flips the switch back and tells the user the change failed
                        private fun revert() {
                            privateToggleSwitch.toggle()
                            this@UpdateAccountActivity.toast.showError(this@UpdateAccountActivity.getString(R.string.generic_social_error_message_generic))
                        }
                    })
        }
        // Tapping Cancel puts the switch back to match the stored setting.
        builder.setNeutralButton(R.string.cancel_button) { _, _ ->
            privateToggleSwitch.toggle()
        }
        // Dismissing the dialog without pressing a button, for example with Back, also restores
        // the switch.
        builder.setOnCancelListener {
            privateToggleSwitch.toggle()
        }
        builder.show()
    }

    private fun submitAccountUpdate() {
        // When hasAlternateFlow is set, tapping save does nothing: no dialog is shown and no
        // request is sent.
        if (FlipboardManager.instance.hasAlternateFlow) {
            return
        }
        // Values are trimmed once here. The same strings go to the request and, on success, into
        // the local account and the broadcast.
        val name = nameEditText.text.toString().trim()
        val description = bioEditText.text.toString().trim()
        val twitterHandle = usernameEditText.text.toString().trim()
        val avatarURL = avatarChooserComponent.avatarUrl
        val dialog = DismissableProgressDialog(this, R.string.updating_account)
        // Cancelling only hides the progress dialog; the listener passed to updateAccount still
        // handles the result.
        dialog.setOnCancelListener { dismissDialog(it) }
        showDialog(dialog)

        val listener = object : Observer<FlipboardManager, UpdateAccountMessage, Any?> {
            override fun onChanged(flipboardManager: FlipboardManager?, message: UpdateAccountMessage?, arg: Any?) {
                // Runs on the UI thread whatever thread the callback arrives on, since it touches
                // dialogs, toasts and the activity.
                runOnUiThread {
                    when (message) {
                        UpdateAccountMessage.SUCCEEDED -> {
                            // Updates the cached account in place with the submitted values. If no
                            // account is found, only this step is skipped and the rest still runs.
                            FlipboardManager.instance.user.getAccountForService("flipboard")?.also {
                                it.screenName = twitterHandle
                                it.name = name
                                it.userService.description = description
                                it.profileImageUrl = avatarURL
                            }
                            dismissDialog(dialog)
                            val intent = Intent(USER_INFO_UPDATED_INTENT_ACTION)
                            intent.putExtra("name", name)
                            intent.putExtra("profile", avatarURL)
                            // The broadcast reaches only receivers that hold SYNC_USER_PERMISSION.
                            // The same intent, carrying the name and avatar URL, becomes the
                            // result returned to the caller.
                            FlipboardManager.instance.appContext.sendBroadcast(intent, SYNC_USER_PERMISSION)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                            // Called right after finish so that this animation replaces the
                            // default closing one.
                            this@UpdateAccountActivity.applyExitTransition()
                        }
                        else -> {
                            // Every result other than SUCCEEDED, including null, lands here. The
                            // toast prefers the offline message, then the server text, then a
                            // generic title. A FAILED_WITH_MESSAGE with a String arg while online
                            // shows that text; any other failure, or a non-String arg, shows the
                            // generic title.
                            val errorMessage = arg as? String
                            dismissDialog(dialog)
                            toast.showError(
                                    when {
                                        !FlipboardManager.instance.networkManager.isNetworkAvailable -> {
                                            getString(R.string.network_not_available)
                                        }
                                        errorMessage != null && message == FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE -> {
                                            errorMessage
                                        }
                                        else -> {
                                            getString(R.string.updateaccount_failed_title)
                                        }
                                    })
                        }
                    }
                }
            }
        }
        // The arguments go in the order name, description, avatar URL, username, which differs
        // from the order the fields were read above.
        FlipboardManager.instance.updateAccount(name, description, avatarURL, twitterHandle, listener)
    }

    fun unregisterReceivers() {
        // The && chain stops at the first failure. After an invalid name, the username and bio are
        // not checked, and this call does not refresh their error states.
        val canSave = nameEditText.validate() &&
                usernameEditText.isValid &&
                bioEditText.validate()
        actionBarButton.isEnabled = canSave
        actionBarButton.setTextColor(
                getColorCompat(if (canSave) R.color.text_white else R.color.text_lightgray)
        )
    }

    /** Slides this screen out, back to the one below, as it closes after saving. */
    private fun applyExitTransition() {
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
    }

    override fun getScreenName(): String {
        return "account_update"
    }

    companion object {
        /**
         * Used as the action of both the broadcast and the result intent.
         */
        private const val USER_INFO_UPDATED_INTENT_ACTION = "flipboard.app.broadcast.SYNC_USER_UPDATE"
        private const val SYNC_USER_PERMISSION = "sstream.app.broadcast.SYNC_USER"
    }
}
