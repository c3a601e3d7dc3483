/*
 * Checks a typed username locally on every edit and, once typing pauses, asks the server whether
 * the name is available. Each constructor builds the same Rx chain. Every text change runs
 * validate() and onStateChanged(). Only text matching usernamePattern is debounced by 500 ms and
 * sent to checkUsernameAvailability, and switchMap drops any request still in flight when newer
 * text arrives. Replies come back on the main thread, a successful one is kept in lastResponse,
 * and validation runs again; validate() stores its result in valid, which isValid() returns.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.app.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {

    /**
     * Latest successful availability reply; validate() uses it only while the text still equals
     * its username.
     */
    private var lastResponse: CheckUsernameResponse? = null
    private var allowEmptyInput: Boolean = false

    /**
     * Invoked after every validation caused by a text change, a server reply or
     * setAllowEmptyInput, so listeners can read isValid() again.
     */
    var onStateChanged: () -> Unit = {}

    /**
     * Starts true, so isValid() reports valid before any validate() call.
     */
    private var valid = true

    constructor(context: Context) : super(context) {
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
        RxTextView.textChanges(this)
                .doOnNext {
                    // Runs for every change, including text too short or malformed for a server
                    // check, so the helper message follows each keystroke.
                    validate()
                    onStateChanged()
                }
                .filter { matches3(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap {
                    // For example, typing "alice" and then "alicex" within 500 ms sends one
                    // request, for "alicex" only.
                    FlipboardManager.instance.flapClient.client
                            .checkUsernameAvailability(it.toString())
                            .subscribeOnIo()
                            // A failed check ends only this request, so later names are still checked.
                            .onErrorResumeNext(Observable.empty())
                            .filter { text.toString() == it.username }
                            .observeOnMain()
                            .doOnNext {
                                // A reply with success false leaves the previous lastResponse in
                                // place, but validation still runs.
                                if (it.success) {
                                    lastResponse = it
                                }
                                validate()
                                onStateChanged()
                            }
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Same chain as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
        RxTextView.textChanges(this)
                .doOnNext {
                    validate()
                    onStateChanged()
                }
                .filter { matches3(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap {
                    FlipboardManager.instance.flapClient.client
                            .checkUsernameAvailability(it.toString())
                            .subscribeOnIo()
                            .onErrorResumeNext(Observable.empty())
                            .filter { text.toString() == it.username }
                            .observeOnMain()
                            .doOnNext {
                                if (it.success) {
                                    lastResponse = it
                                }
                                validate()
                                onStateChanged()
                            }
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Same chain as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
        RxTextView.textChanges(this)
                .doOnNext {
                    validate()
                    onStateChanged()
                }
                .filter { matches3(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap {
                    FlipboardManager.instance.flapClient.client
                            .checkUsernameAvailability(it.toString())
                            .subscribeOnIo()
                            .onErrorResumeNext(Observable.empty())
                            .filter { text.toString() == it.username }
                            .observeOnMain()
                            .doOnNext {
                                if (it.success) {
                                    lastResponse = it
                                }
                                validate()
                                onStateChanged()
                            }
                }
                .subscribe(EmptySubscriber())
    }

    fun getAllowEmptyInput(): Boolean {
        return allowEmptyInput
    }

    /**
     * Revalidates at once because the outcome for empty text depends on this flag.
     */
    fun setAllowEmptyInput(allowEmptyInput: Boolean) {
        this.allowEmptyInput = allowEmptyInput
        validate()
        onStateChanged()
    }

    /**
     * Rules are checked in order and the first match wins. For example, "ab" fails as too short
     * and "abc!" fails on characters. "alice" shows the checking message and counts as valid until
     * a reply for "alice" says taken or available.
     */
    override fun validate(): Boolean {
        val value = text.toString()
        val lastResponse = this.lastResponse
        valid = when {
            // The user's current flipboard account name is accepted before any other rule, so it
            // is never reported as taken.
            value == FlipboardManager.instance.user.getAccountUsername("flipboard") -> {
                setHelperMessage(true, R.string.fl_account_username_status_current)
                true
            }
            value.isEmpty() -> if (!allowEmptyInput) {
                setHelperMessage(false, R.string.fl_account_reason_required)
                false
            } else {
                setHelperMessage(true, R.string.optional)
                true
            }
            value.length < 3 -> {
                setHelperMessage(false, R.string.fl_account_reason_too_short)
                false
            }
            value.length > 15 -> {
                setHelperMessage(false, R.string.fl_account_reason_too_long)
                false
            }
            !matches3(value) -> {
                setHelperMessage(false, R.string.fl_account_reason_invalid_characters)
                false
            }
            value == lastResponse?.username -> if (!lastResponse.available) {
                setHelperMessage(false, R.string.fl_account_reason_taken)
                false
            } else {
                setHelperMessage(true, R.string.fl_account_username_status_available)
                true
            }
            else -> {
                // Text that passes the local rules but has no matching reply yet counts as valid.
                setHelperMessage(true, R.string.fl_account_username_status_checking)
                true
            }
        }
        return valid
    }

    /**
     * Returns the result of the last validate() without running it again.
     */
    override fun isValid(): Boolean = valid

    private fun setHelperMessage(success: Boolean, message: Int) {
        helperText = context.getString(message)
        helperTextColor = if (success) colorGray else colorRed
    }

    companion object {
        /**
         * Whole-string match of 3 to 15 letters, digits or underscores; validate() checks length
         * separately first so it can show a more specific message.
         */
        val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        val partialUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")
        /**
         * Decides which text is sent to the server; blank text never matches.
         */
        private fun matches3(value: CharSequence): Boolean = value.isNotBlank() && usernamePattern.matcher(value).matches()
    }

    private val colorGray: Int by bindColor(R.color.gray_light)
    private val colorRed: Int by bindColor(R.color.brand_red)
}
