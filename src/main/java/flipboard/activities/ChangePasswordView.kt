/*
 * Builds the change-password screen shown by a GenericActivity: it inflates the form, attaches
 * validators to the existing and new password fields, and keeps the update button enabled only
 * while both fields pass. A button tap, or done/Enter on a valid form, calls submitPassword, which
 * sends both passwords through the flap client on an IO thread and handles the reply on the main
 * thread. On success it refreshes the display and, when Smart Lock is available and the account
 * has a screen name, replaces the saved credential before finishing the activity. On failure it
 * shows a toast and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.external.GoogleApiHelper
import flipboard.service.external.SmartLockHelper
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.getColor
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

class ChangePasswordView(private val activity: FlipboardActivity) : GenericActivity.GenericPresenter {
    private val title: String = activity.getString(Resources2.StringRes.change_password)
    private val tag = "update_password"

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(Resources2.Layout2.update_password, null)

    private val existingPasswordField = contentView.findViewById<FLEditText>(Resources2.Id.update_password_existing)
    private val newPasswordField = contentView.findViewById<FLEditText>(Resources2.Id.update_password_new)
    private val updateButton = contentView.findViewById<IconButton>(Resources2.Id.update_password_button)

    /**
     * These four colours paint the button states: white text on red when enabled, dimmed white
     * text on grey when disabled.
     */
    private val grayColor = getColor(activity, Resources2.ColorRes.gray_medium)
    private val redColor = getColor(activity, Resources2.ColorRes.brand_red)
    private val whiteColor = getColor(activity, Resources2.ColorRes.white)
    private val white30Color = getColor(activity, Resources2.ColorRes.white_30)

    /**
     * Null when Google APIs are unavailable on the device, and every Smart Lock step below is then
     * skipped.
     */
    private val googleHelper = if (GoogleApiHelper.isAvailable(activity)) SmartLockHelper(activity)
                                else null

    init {
        // Shared by both fields: a value passes only if it has at least one non-whitespace
        // character.
        val reasonValidator = object : com.rengwuxian.materialedittext.validation.METValidator(activity.getString(Resources2.StringRes.fl_account_reason_required)) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return !text.isBlank()
            }
        }

        existingPasswordField.addValidator(reasonValidator)

        // The new password must also have at least 6 characters: "abc12" fails with the
        // minimum-length message, while "abc123" passes.
        newPasswordField.addValidator(reasonValidator)
                .addValidator(object : com.rengwuxian.materialedittext.validation.METValidator(activity.getString(Resources2.StringRes.password_minimum_length_info)) {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        return text.length >= 6
                    }
                })

        // Re-checks both fields after each edit in either one, so the button state always follows
        // the current text.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                setButtonEnabled(existingPasswordField.isValid && newPasswordField.isValid)
            }
        }

        existingPasswordField.addTextChangedListener(watcher)
        newPasswordField.addTextChangedListener(watcher)

        // Submit on IME "done" or Enter once both fields are valid
        val listener = TextView.OnEditorActionListener { _, actionId, event ->
            val isComplete = (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
                    && existingPasswordField.isValid && newPasswordField.isValid
            if (isComplete) {
                submitPassword()
            }

            // Returning true consumes the action only when the form was submitted; otherwise the
            // default editor handling goes ahead.
            isComplete
        }

        existingPasswordField.setOnEditorActionListener(listener)
        newPasswordField.setOnEditorActionListener(listener)

        updateButton.setOnClickListener { submitPassword() }

        // Starts disabled because both fields are empty and would fail validation.
        setButtonEnabled(false)
    }

    override fun getTitle() = title

    override fun getPresenterName() = tag

    override fun getView() = contentView

    /**
     * Sets the colours by hand alongside isEnabled, so the button looks disabled as well as
     * rejecting clicks.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        updateButton.isEnabled = enabled
        if (enabled) {
            updateButton.setTextColor(whiteColor)
            updateButton.setBackgroundTintColor(redColor)
        } else {
            updateButton.setTextColor(white30Color)
            updateButton.setBackgroundTintColor(grayColor)
        }
    }

    /**
     * Both the button click and the editor action lead here.
     */
    private fun submitPassword() {
        if (!updateButton.isClickable) return

        updateButton.showLoading(activity.getString(Resources2.StringRes.updating_account))

        // Kept in a local so the same value is later saved to Smart Lock inside the response
        // callback.
        val newPassword = newPasswordField.text.toString()

        // Only the doOnNext and doOnError callbacks act on the result, and both run on the main
        // thread; EmptySubscriber just starts the chain.
        FlipboardManager.instance.flapClient.client
                .changePassword(existingPasswordField.text.toString(), newPassword)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { baseResponse ->
                    if (baseResponse.success) {
                        DisplayUtil.refresh(activity)
                        // With no "flipboard" account, no screen name or no helper, the activity
                        // finishes without touching stored credentials.
                        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
                        if (account?.screenName != null && googleHelper != null) {
                            // Replace the stored credential with one holding the new password
                            googleHelper.deleteCredential(account.screenName!!) {
                                // The deletion callback's flag picks the username: the screen name
                                // when it reports true, otherwise the account email.
                                val username = if (it) account.screenName else account.email
                                googleHelper.saveCredential(activity, username, newPassword, 129) {
                                    activity.finish()
                                }
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        var errormessage: String? = baseResponse.errormessage
                        // When offline, the network message replaces the server's; otherwise a
                        // null or blank server message falls back to the generic failure title.
                        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
                            errormessage = activity.getString(Resources2.StringRes.network_not_available)
                        } else if (errormessage == null || errormessage.isBlank()) {
                            errormessage = activity.getString(Resources2.StringRes.updateaccount_failed_title)
                        }

                        activity.toast.show(errormessage)
                        // Only failure paths end the loading state; on success it stays until the
                        // activity finishes.
                        updateButton.hideLoading()
                    }
                }.doOnError { updateButton.hideLoading() }
                .subscribe(EmptySubscriber())
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results reach the Smart Lock helper only when one exists; otherwise they are ignored.
        googleHelper?.handleActivityResult(requestCode, resultCode, data)
    }
}
