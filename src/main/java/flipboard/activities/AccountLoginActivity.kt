/*
 * Runs a sign-in and sign-up flow that slides up from the bottom and flips between a page of
 * sign-in buttons, an identifier-and-password page, and a details page for a new account.
 * Third-party buttons go through LoginHelper; the email path checks the typed identifier with the
 * server to choose the login or signup password step, then signs in through AccountHelper. An
 * existing account finishes with RESULT_OK at once; a new one sets a pending-details preference,
 * moves to the details page and clears the flag once the profile update completes. Page and input
 * state change only through setPage and setEmailInputState so the views stay in step.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.ConfigStore
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.external.LoginHelper
import flipboard.service.external.LoginListener
import flipboard.service.external.SmartLockHelper
import flipboard.toolbox.Format
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.AccountHelper.SignInMethod
import flipboard.util.AccountHelper.UserCredential
import flipboard.util.NavigationHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.FirstLaunchHelper2
import flipboard.util.bindTo
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * Serves as its own LoginListener for third-party sign-in callbacks and as its own
 * AccountHelper.ResultListener for SSO and stored-credential sign-ins, so onSuccess and onFailure
 * below handle those paths; the email-and-password path uses a separate listener built in
 * submitCredentials.
 */
class AccountLoginActivity : BaseActivity(), LoginListener, AccountHelper.ResultListener {
    /** Views */
    private val contentLayout by bindView<View>(R.id.account_login_viewflipper)
    /**
     * Bound to the same view id as contentLayout. setPage sets its displayed child from
     * AccountLoginPage.index, so the layout's child order must match those indexes.
     */
    private val viewFlipper by bindView<ViewFlipper>(R.id.account_login_viewflipper)
    private val buttonsHeaderTextView by bindView<TextView>(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView by bindView<TextView>(R.id.account_login_buttons_subheader)
    private val emailButton by bindView<IconButton>(R.id.account_login_email_button)
    private val googleSsoButton by bindView<View>(R.id.account_login_google_button)
    private val facebookSsoButton by bindView<View>(R.id.account_login_facebook_button)
    private val twitterSsoButton by bindView<View>(R.id.account_login_twitter_button)
    private val samsungSsoButton by bindView<View>(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView by bindView<TextView>(R.id.account_login_tos_and_privacy_policy)
    private val emailHeaderTextView by bindView<TextView>(R.id.account_login_email_header)
    private val emailSubheaderTextView by bindView<TextView>(R.id.account_login_email_subheader)
    private val usernameOrEmailEditText by bindView<FLEditText>(R.id.account_login_username_or_email)
    private val avatarImageView by bindView<ImageView>(R.id.account_login_avatar)
    private val fullNameEditText by bindView<FLEditText>(R.id.account_login_full_name)
    private val usernameEditText by bindView<UsernameEditText>(R.id.account_login_username)
    private val passwordEditText by bindView<FLEditText>(R.id.account_login_password)
    private val helpLinkTextView by bindView<TextView>(R.id.account_login_help_link)
    private val emailNextButton by bindView<IconButton>(R.id.account_login_email_next_button)
    private val detailsNextButton by bindView<IconButton>(R.id.account_login_details_next_button)

    /** Constants */
    private val userFullNameMaxLength by bindInteger(R.integer.user_full_name_max_length)
    /**
     * Text colors for the two next buttons: plain white while a button is enabled, the 30 variant
     * while it is disabled.
     */
    private val colorWhite by bindColor(R.color.white)
    private val colorWhite30 by bindColor(R.color.white_30)
    private val validateErrorRequired by bindString(R.string.fl_account_reason_required)
    private val validateErrorInvalidEmail by bindString(R.string.fl_account_reason_invalid_email)
    private val validateErrorPasswordLength by bindString(R.string.password_minimum_length_info)
    private val validateErrorTooLong by bindString(R.string.fl_account_reason_too_long)
    private val loadingTextSigningIn by bindString(R.string.signing_in)
    private val loadingTextCreatingAccount by bindString(R.string.fl_account_progress_create)
    /**
     * Rejects blank text, so input made only of spaces fails just like empty input; the
     * identifier, password and full-name fields all share it.
     */
    private val nonEmptyValidator by lazy {
        object : METValidator(validateErrorRequired) {
            override fun isValid(text: CharSequence, isEmpty: Boolean) = text.isNotBlank()
        }
    }
    /**
     * Matches the platform email pattern. submitEmail also calls it directly to decide whether the
     * input goes to the email check or the username check.
     */
    private val emailValidator by lazy {
        RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern())
    }
    /**
     * Accepts text that is either an email or a username; setupEmailPage installs it on the
     * identifier field in place of the plain email validator.
     */
    private val emailOrUsernameValidator by lazy {
        object : METValidator(validateErrorInvalidEmail) {
            override fun isValid(text: CharSequence, isEmpty: Boolean) =
                    Patterns.EMAIL_ADDRESS.matcher(text).matches()
                            || UsernameEditText.usernamePattern.matcher(text).matches()
        }
    }

    /** Variables */
    private var isLoginMode = false
    /**
     * True when the screen was opened for signing in only. It selects INPUT_EMAIL_LOGIN_ONLY as
     * the first email step and is passed on to SSO sign-in; a pending-details start forces it to
     * false.
     */
    private var loginOnly = false
    private var inFirstLaunch = false
    private var initializedFromBriefing = false
    private var briefingTopicName: String? = null
    /**
     * Changed only by setPage; onBackPressed, fillCredentials and the exit tracking read it to
     * know which page is showing.
     */
    private var currentPage = AccountLoginPage.BUTTONS
    private var emailInputState = EmailInputPageState.INPUT_EMAIL
    /**
     * The first email step, which setupEmailPage sets from loginOnly. Any other emailInputState
     * means the password field is showing.
     */
    private var initialEmailInputState = EmailInputPageState.INPUT_EMAIL
    /**
     * Set once a sign-in succeeds. It stops onDestroy from reporting an unsuccessful exit, since
     * the success paths report their own exit.
     */
    private var detailsPending = false
    private var navFrom = "unknown"
    /**
     * Set by the launching screen. setupEmailPage maps the values 0 to 3 to specific header texts;
     * the default -1, or any other value, gives the default titles.
     */
    private var briefingActionType = -1
    /**
     * Id taken from a stored credential in fillCredentials and passed to both email sign-in calls;
     * it is cleared when no credential is filled.
     */
    private var pendingCredentialToken: String? = null

    // Helpers/Listeners
    private lateinit var loginHelper: LoginHelper
    /**
     * Created in onCreate with a callback that moves focus to the first empty details field.
     */
    private lateinit var avatarChooserComponent: AvatarChooser

    override fun usageScreenName() = "account_login"

    /** Type-safe wrapper for setting the current login page. */
    private fun setPage(page: AccountLoginPage) {
        // Keeps currentPage and the flipper's displayed child together. Callers set the in and out
        // animations first, because the flipper uses them when the child changes.
        currentPage = page
        viewFlipper.setDisplayedChild(page.index)
    }

    /**
     * Moves the email page to a step. It takes the header, subheader and button text from the
     * state and always empties the password field and its error.
     */
    private fun setEmailInputState(state: EmailInputPageState) {
        emailInputState = state
        emailHeaderTextView.setText(state.headerTextResId)
        emailSubheaderTextView.setText(state.subheaderTextResId)
        emailNextButton.setText(state.buttonTextResId)

        // Clearing the password also fires subpageTextWatcher, which recomputes the next button
        // for the new step.
        passwordEditText.setText(null)
        passwordEditText.error = null

        // initialEmailInputState will be INPUT_EMAIL_LOGIN_ONLY if loginOnly else INPUT_EMAIL.
        // if it's not that, we're beyond that point, so make sure the password is visible
        if (state == initialEmailInputState) {
            passwordEditText.visibility = View.GONE
        } else {
            passwordEditText.visibility = View.VISIBLE
            passwordEditText.requestFocus()
            // The mode changes only beyond the first step: INPUT_PASSWORD_LOGIN makes it true and
            // INPUT_PASSWORD_SIGNUP makes it false, while a return to the first step leaves it as
            // it was.
            isLoginMode = state == EmailInputPageState.INPUT_PASSWORD_LOGIN
        }
        // The help link belongs to the login password step only.
        helpLinkTextView.visibility = if (state == EmailInputPageState.INPUT_PASSWORD_LOGIN)
            View.VISIBLE else View.GONE
    }

    /**
     * Reads the launch extras, hides the sign-in buttons that can't start, wires the validators
     * and listeners, chooses the starting page and slides the content up once it is laid out. The
     * string keys read here equal the companion's EXTRA constants, so both must change together.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default transition is turned off; entry and exit use the slide animations at the end
        // of this method and in finish.
        useDefaultTransition = false
        setContentView(R.layout.account_login_full_screen)

        loginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        isLoginMode = loginOnly
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        // When the extra is missing, navFrom keeps its default value.
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        briefingTopicName = intent.getStringExtra("briefing_topic_name")

        SectionCoverUtils.setTermsAndPrivacyText(tosAndPrivacyTextView, navFrom)

        // The third argument makes this activity the LoginListener. The briefing flag is true if
        // the launcher set it or if the manager reports being in briefing.
        loginHelper = LoginHelper(this,
                initializedFromBriefing || FlipboardManager.instance.inBriefing,
                this)

        // Showing/hiding login buttons
        if (!loginHelper.startGoogleSignIn(131)) {
            // When a start call returns false, the matching button is hidden; the number arguments
            // are passed through as given.
            googleSsoButton.visibility = View.GONE
        }
        if (!loginHelper.startFacebookSignIn()) {
            facebookSsoButton.visibility = View.GONE
        }
        if (!loginHelper.startTwitterSignIn()) {
            twitterSsoButton.visibility = View.GONE
        }
        if (!loginHelper.startSamsungSignIn(133, 134)) {
            samsungSsoButton.visibility = View.GONE
        }

        // Stays disabled until subpageTextWatcher finds valid input.
        emailNextButton.isEnabled = false
        // Registered before subpageTextWatcher. TextView calls its watchers in the order they were
        // added, so any edit, including text set by fillCredentials, first resets the step, and
        // the button state is then computed for the first step.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Editing the email or username goes back to the first input step
                setEmailInputState(initialEmailInputState)
            }
        })
        // Enables the details button only when both the full name and the username pass their
        // validators.
        val updateSubmitButtonState = {
            val active = fullNameEditText.isValid && usernameEditText.isValid
            detailsNextButton.setEnabled(active)
            detailsNextButton.setTextColor(if (active) colorWhite else colorWhite30)
        }
        // Shared by the identifier and password fields. At the first step only the identifier must
        // be valid; at a password step both must be. Example: a valid email with the
        // five-character password abcde keeps the button disabled, since the password rule needs
        // at least 6 characters.
        val subpageTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val active = when (emailInputState) {
                    initialEmailInputState -> usernameOrEmailEditText.isValid
                    else -> usernameOrEmailEditText.isValid && passwordEditText.isValid
                }
                emailNextButton.setEnabled(active)
                emailNextButton.setTextColor(if (active) colorWhite else colorWhite30)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(subpageTextWatcher)
        passwordEditText.addTextChangedListener(subpageTextWatcher)

        detailsNextButton.isEnabled = false
        // Passed to usernameEditText.onStateChanged, so its state changes also refresh the details
        // button.
        val validationRefreshAction = { updateSubmitButtonState() }
        val validationTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitButtonState()
            }
        }
        fullNameEditText.addTextChangedListener(validationTextWatcher)

        usernameEditText.onStateChanged = validationRefreshAction

        // setupEmailPage, which both branches below call, replaces these two with
        // nonEmptyValidator and emailOrUsernameValidator.
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        usernameOrEmailEditText.addValidator(emailValidator)
        passwordEditText
                .addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorPasswordLength) {
                    // The minimum length is 6: five characters fail and six pass.
                    override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length >= 6
                })
        fullNameEditText
                .addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorTooLong) {
                    // Length counts the characters as typed, before submitDetailsInternal trims
                    // them.
                    override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length <= userFullNameMaxLength
                })
        usernameEditText.setAllowEmptyInput(true)

        usernameOrEmailEditText.setFloatingLabelText(null)
        avatarChooserComponent = AvatarChooser(this, avatarImageView) { focusEmptyField() }

        // A signup that reached the details step but never completed the profile update leaves
        // pref_pending_account_details true. If no user is logged in, the screen then opens
        // straight on the details page in signup mode, and no enter event is tracked for the
        // buttons page.
        if (!FlipboardManager.instance.user.isLoggedIn
                && FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false)) {
            detailsPending = true
            loginOnly = false
            isLoginMode = false
            setupEmailPage()
            submitDetails()
        } else {
            setupEmailPage()
            FirstLaunchHelper2.trackEnter(inFirstLaunch, currentPage.usageName, navFrom)
        }

        // The email button goes through the stored-credential lookup first; it reaches the email
        // page only through fillCredentials.
        emailButton.setOnClickListener { startSmartLockFlow() }
        googleSsoButton.setOnClickListener { loginHelper.signIn(SignInMethod.google, inFirstLaunch, isLoginMode, navFrom) }
        facebookSsoButton.setOnClickListener { loginHelper.signIn(SignInMethod.facebook, inFirstLaunch, isLoginMode, navFrom) }
        twitterSsoButton.setOnClickListener { loginHelper.signIn(SignInMethod.twitter, inFirstLaunch, isLoginMode, navFrom) }
        samsungSsoButton.setOnClickListener { loginHelper.signIn(SignInMethod.samsung, inFirstLaunch, isLoginMode, navFrom) }
        helpLinkTextView.setOnClickListener { openHelpLink() }
        // One button serves both steps: at the first step it checks the identifier, and beyond it
        // the button submits the password.
        emailNextButton.setOnClickListener {
            if (emailInputState == initialEmailInputState) {
                submitEmail()
            } else {
                submitCredentials()
            }
        }
        detailsNextButton.setOnClickListener { submitDetailsInternal() }

        // Next or Enter on the identifier submits it even when the field is invalid; submitEmail
        // then uses the pattern to choose which check to run.
        usernameOrEmailEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                submitEmail()
                true
            } else false
        }
        // Done or Enter on the password submits only when the password passes its validators;
        // otherwise the key goes to the default handling.
        passwordEditText.setOnEditorActionListener { _, actionId, event ->
            if ((actionId == EditorInfo.IME_ACTION_DONE
                            || event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    && passwordEditText.isValid) {
                submitCredentials()
                true
            } else false
        }
        // Posted so that the height is known after layout. The content starts one full height
        // below its place and slides up over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            val animator = contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator())
            animator.duration = 300L
        }
    }

    /**
     * Plays the reverse slide and calls the real finish only when the animation ends, so a caller
     * returns before the activity is finishing. finishWithResult sets its result before this runs.
     */
    override fun finish() {
        contentLayout.animate().translationY(contentLayout.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300L).setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The success paths set detailsPending and report their own exit, so only exits without a
        // success report here, with success 0.
        if (!detailsPending) {
            FirstLaunchHelper2.trackExit(inFirstLaunch, isLoginMode, currentPage.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * Back steps within the email page first. From a password step it returns to the identifier
     * with its text selected; from the first step it goes to the buttons page with the reverse
     * slide. On the buttons and details pages the default back handling applies.
     */
    public override fun onBackPressed() {
        if (currentPage == AccountLoginPage.EMAIL_INPUT) {
            if (emailInputState != initialEmailInputState) {
                setEmailInputState(initialEmailInputState)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                setPage(AccountLoginPage.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets the buttons-page headers from the briefing action, then resets the email page to its
     * first step with the email-or-username validators.
     */
    private fun setupEmailPage() {
        // The headers depend on the briefing action that opened this screen
        buttonsHeaderTextView.text = when (briefingActionType) {
            // Example: action 1 with topic name X gives read_more_from formatted with X, and with
            // no topic name it falls back to get_more_topics. The default -1 gives the app title.
            0 -> getString(R.string.get_more_topics)
            1 -> if (briefingTopicName != null) Format.format(getString(R.string.read_more_from), briefingTopicName) else getString(R.string.get_more_topics)
            2 -> getString(R.string.collect_and_share_stories)
            3 -> if (briefingTopicName != null) Format.format(getString(R.string.less_like_this_mute_domain), briefingTopicName) else getString(R.string.show_less_mute_domain)
            // ...Otherwise just use the original header text
            else -> getString(R.string.flipboard_app_title)
        }
        // Actions 1 and 2 share a subheader, and action 3 shows the account prompt title whatever
        // the topic name.
        buttonsSubheaderTextView.text = when (briefingActionType) {
            0 -> getString(R.string.get_more_topics_explanation)
            1, 2 -> if (briefingTopicName != null) Format.format(getString(R.string.read_more_from_explanation), briefingTopicName) else getString(R.string.get_more_topics_explanation)
            3 -> getString(R.string.create_account_prompt_title)
            // ...Otherwise just use the original subheader text
            else -> getString(R.string.flipboard_tagline)
        }
        usernameOrEmailEditText.setHint(R.string.fl_account_email_label)

        // Clearing first keeps repeated calls from stacking validators.
        usernameOrEmailEditText.clearValidators()
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        usernameOrEmailEditText.addValidator(emailOrUsernameValidator)

        // Must be set before setEmailInputState, which compares against it to decide whether the
        // password field shows.
        initialEmailInputState = if (loginOnly) EmailInputPageState.INPUT_EMAIL_LOGIN_ONLY else EmailInputPageState.INPUT_EMAIL
        setEmailInputState(initialEmailInputState)
        usernameOrEmailEditText.setFloatingLabelText(null)
    }

    /**
     * Fills the email page from a stored credential, or empties it when there is none, and then
     * moves to that page. The credential's username goes into the full-name field.
     */
    private fun fillCredentials(credential: UserCredential?) {
        if (credential != null) {
            pendingCredentialToken = credential.smartLockId
            // Setting the identifier fires the reset watcher, so the step is back at the first one
            // before submitEmail runs below.
            usernameOrEmailEditText.setText(credential.email)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.username)
        } else {
            pendingCredentialToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        usernameOrEmailEditText.error = null
        passwordEditText.error = null
        fullNameEditText.error = null

        // The page switch and its enter event happen only when arriving from another page, so a
        // repeated call does not log twice.
        if (currentPage != AccountLoginPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            setPage(AccountLoginPage.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper2.userMethod)
                    .submit()
        }

        // When an identifier is already filled, the check runs at once. For example, a credential
        // with an email goes straight on to a password step if the server reply allows it.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            submitEmail()
        }
    }

    /**
     * Shows the details page with a forward slide, logs its enter event and focuses the first
     * field that is still empty.
     */
    private fun submitDetails() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        setPage(AccountLoginPage.DETAILS_INPUT)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                .submit()
        focusEmptyField()
    }

    /**
     * Picks the full name if it is blank, and the username otherwise. Focus is cleared and then
     * requested, so the request is made again even when the field already holds focus.
     */
    private fun focusEmptyField() {
        val editText: FLEditText = if (fullNameEditText.text.isNullOrBlank())
            fullNameEditText else usernameEditText
        editText.clearFocus()
        editText.requestFocus()
    }

    /**
     * Resolves the configured help URL through the manager before opening it.
     */
    private fun openHelpLink() {
        NavigationHelper.openWebUrl(this, null, FlipboardManager.instance.resolveUrl(ConfigStore.getConfig().accountHelpURLString), navFrom)
    }

    /**
     * Tracks the email choice, then asks LoginHelper for saved credentials. A chosen credential
     * signs in directly, while a failed lookup falls back to the email page, filled with whatever
     * credential came back.
     */
    private fun startSmartLockFlow() {
        FirstLaunchHelper2.trackConnect(inFirstLaunch, navFrom, SignInMethod.flipboard)
        val listener: SmartLockHelper.CredentialResultListener = object : SmartLockHelper.CredentialResultListener {
            override fun onCredentialSelected(userCredential: UserCredential) {
                setLoading(true)
                // The activity is the result listener, so the outcome arrives in onSuccess or
                // onFailure below.
                AccountHelper.signInWithCredentials(userCredential, true, this@AccountLoginActivity)
            }

            override fun onCredentialRetrieveFailed(credential: UserCredential?) {
                fillCredentials(credential)
            }

            override fun onSignInMethodChosen(signInMethod: SignInMethod) {
                // Choosing another method from the prompt is logged as a cancelled credential
                // lookup.
                AccountHelper.trackSignInError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, isLoginMode)
            }
        }
        // Non-standard devices, or a request that LoginHelper turns down, go straight to an empty
        // email page.
        if (!FlipboardManager.isStandardDevice || !loginHelper.onCredentialRequest(isLoginMode, 128, 130, listener)) {
            fillCredentials(null)
        }
    }

    /**
     * Chooses the server check by the email pattern: an email gets checkEmail and anything else
     * gets checkUsernameAvailability. The button shows loading until the stream unsubscribes.
     */
    private fun submitEmail() {
        emailNextButton.showLoading(null)

        val input = usernameOrEmailEditText.text.toString()
        if (emailValidator.isValid(input, false)) {
            // The filter drops a reply if the field changed while the request ran, so an old reply
            // can't move the step; the loading indicator is still hidden on unsubscribe.
            FlipboardManager.instance.flapClient.client
                    .checkEmail(input)
                    .subscribeOnIo()
                    .filter(Func1<CheckEmailResponse, Boolean> { usernameOrEmailEditText.text.toString() == input })
                    .observeOnMain()
                    .doOnNext(Action1<CheckEmailResponse> { response ->
                        if (!loginOnly && response.valid) {
                            // A valid email on a screen that allows signup leads to the signup
                            // password step. Error code 3109 leads to the login password step, and
                            // any other reply marks the field with the invalid-email error.
                            setEmailInputState(EmailInputPageState.INPUT_PASSWORD_SIGNUP)
                        } else if (response.errorcode == 3109) {
                            setEmailInputState(EmailInputPageState.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        }
                    })
                    .doOnUnsubscribe(Action0 { emailNextButton.hideLoading() })
                    .subscribe(LoggingSubscriber<CheckEmailResponse>())
        } else {
            // For a username the outcome is reversed: an available username gets the invalid-email
            // error and a taken one goes to the login password step. Signup never starts from a
            // username.
            FlipboardManager.instance.flapClient.client
                    .checkUsernameAvailability(input)
                    .subscribeOnIo()
                    .filter(Func1<CheckUsernameResponse, Boolean> { usernameOrEmailEditText.text.toString() == input })
                    .observeOnMain()
                    .doOnNext(Action1<CheckUsernameResponse> { response ->
                        if (response.available) {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        } else {
                            setEmailInputState(EmailInputPageState.INPUT_PASSWORD_LOGIN)
                        }
                    })
                    .doOnUnsubscribe(Action0 { emailNextButton.hideLoading() })
                    .subscribe(LoggingSubscriber<CheckUsernameResponse>())
        }
    }

    private fun submitCredentials() {
        // With no network a dialog is shown, and the attempt is logged as an error without sending
        // a request.
        if (FirstLaunchHelper2.showNoNetworkDialog(this)) {
            AccountHelper.trackSignInError(UsageEvent.EventDataType.no_network.name, SignInMethod.flipboard, isLoginMode)
            return
        }
        // Returns early when the next button isn't clickable, so taps in that state send nothing.
        if (!emailNextButton.isClickable) {
            return
        }

        emailNextButton.showLoading(if (isLoginMode) loadingTextSigningIn else loadingTextCreatingAccount)

        // The identifier is trimmed, but the password is sent exactly as typed, spaces included.
        val email = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        // Kept separate from the activity's own onSuccess: it also logs the email page exit and
        // saves the credential before moving on.
        val resultListener: AccountHelper.ResultListener = object : AccountHelper.ResultListener {
            override fun onSuccess(signInMethod: SignInMethod, existingUser: Boolean, credential: UserCredential?) {
                detailsPending = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (existingUser) {
                            UsageEvent.MethodEventData.existing_user
                        } else {
                            UsageEvent.MethodEventData.new_user
                        })
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                FirstLaunchHelper2.trackExit(inFirstLaunch, isLoginMode, currentPage.usageName, navFrom, signInMethod, existingUser, credential, 1)
                // Here the existing-user flag is stored only in signup mode; the activity's own
                // onSuccess always stores it.
                if (!isLoginMode) {
                    FirstLaunchHelper.isExistingUser = existingUser
                }
                // The block runs after the credential is saved. Existing users finish at once,
                // while new users get the pending-details flag and then the details page.
                loginHelper.saveCredential(credential, 129) {
                    if (existingUser) {
                        finishWithResult(true)
                    } else {
                        // New account: ask for name and profile picture next.
                        val editor = FlipboardManager.instance.preferences.edit()
                        // Persisted before the details page opens, so a later launch with no
                        // logged-in user comes back to it through onCreate.
                        editor.putBoolean("pref_pending_account_details", true)
                        editor.apply()
                        submitDetails()
                        emailNextButton.hideLoading()
                    }
                }
            }

            override fun onFailure(message: String?) {
                // Couldn't log the user in.
                emailNextButton.hideLoading()
                // isLoginMode chooses the dialog: a login alert with a help button, or an
                // account-creation error.
                showLoginError(isLoginMode, message)
            }
        }

        // Login mode signs in with the typed password; otherwise the signup call signInWithEmail
        // is used, with null as its third argument.
        if (isLoginMode) {
            AccountHelper.signInWithPassword(email, password, pendingCredentialToken, true, resultListener)
        } else {
            AccountHelper.signInWithEmail(email, password, null, pendingCredentialToken, resultListener)
        }
    }

    /**
     * Sends the name, the chosen avatar path and the username as a profile update. Completion and
     * error both finish with a false result, but only completion clears the pending-details flag,
     * so the flag stays set after an error.
     */
    private fun submitDetailsInternal() {
        // The full name is trimmed here, but the username is sent untrimmed.
        val fullName = fullNameEditText.text.toString().trim()
        val avatar = avatarChooserComponent.selectedImagePath()
        val username = usernameEditText.text.toString()
        FlipboardManager.instance.updateUserProfile(fullName, null, avatar, username)
                .observeOnMain()
                .bindTo(this)
                .subscribe(object : LoggingSubscriber<UserInfo>() {
                    override fun onCompleted() {
                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        val editor = FlipboardManager.instance.preferences.edit()
                        editor.putBoolean("pref_pending_account_details", false)
                        editor.apply()
                        finishWithResult(false)
                    }

                    override fun onError(e: Throwable) {
                        finishWithResult(false)
                    }
                })
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to LoginHelper after the base class has seen it.
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSignInSucceeded(serviceId: String, token: String, username: String?, email: String?) {
        // Exchanges the third-party token for an account sign-in. loginOnly is passed through, and
        // the activity receives the result.
        setLoading(true)
        AccountHelper.signInWithSsoToken(serviceId, token, username, email, loginOnly, this)
    }

    /** Callback for login failures. */
    override fun onSignInFailed(serviceId: String, errorMessage: String?, errorReason: String?) {
        // Logs the reason, then reuses onFailure, so the error shows as a login dialog.
        AccountHelper.trackSignInError(errorReason, AccountHelper.parseSignInMethod(serviceId), isLoginMode)
        onFailure(errorMessage)
    }

    /** Callback for when the user cancels login. */
    override fun onSignInCancelled(signInMethod: SignInMethod) {
        // Only logged; the screen stays as it is.
        AccountHelper.trackSignInError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginMode)
    }

    /** Called when the login succeeded. */
    override fun onSuccess(signInMethod: SignInMethod, existingUser: Boolean, credential: UserCredential?) {
        // Used for SSO and stored-credential sign-ins. Unlike the email path, it records
        // isExistingUser in every mode and dismisses the progress dialog started by setLoading.
        detailsPending = true
        FirstLaunchHelper2.trackExit(inFirstLaunch, isLoginMode, currentPage.usageName, navFrom, signInMethod, existingUser, credential, 1)
        FirstLaunchHelper.isExistingUser = existingUser
        dismissProgressDialog()
        if (existingUser) { // Existing Flipboard account.
            finishWithResult(isLoginLogEvent = true)
        } else {
            // New account: prefill the name and ask for the remaining details.
            val account = FlipboardManager.instance.user.getAccountForService("flipboard")
            // The full name comes from the account for the flipboard service if there is one; null
            // leaves the field empty.
            fullNameEditText.setText(account?.name)
            val editor = FlipboardManager.instance.preferences.edit()
            editor.putBoolean("pref_pending_account_details", true)
            editor.apply()
            submitDetails()
        }
    }

    /** Callback for login failures. */
    override fun onFailure(message: String?) {
        // Always shows the login-style dialog, whatever the current mode.
        dismissProgressDialog()
        showLoginError(true, message)
    }

    private fun setLoading(loading: Boolean) {
        // Always shows a new progress dialog that can't be cancelled; false only changes the
        // message. The dialog is closed with dismissProgressDialog.
        progressDialogBuilder().setMessage(if (loading) R.string.signing_in else R.string.fl_account_progress_create).setCancelable(false).show()
    }

    /** Shows login errors. */
    private fun showLoginError(isLoginMode: Boolean, message: String?) {
        // A null or blank message becomes please_try_again_later. Example: an SSO failure with an
        // empty message in signup mode still shows the login alert, because onFailure passes true.
        var toastMessage = message
        // Fall back to a generic message.
        if (toastMessage == null || toastMessage.isBlank()) {
            toastMessage = getString(R.string.please_try_again_later)
        }
        if (isLoginMode) {
            val alertDialogBuilder = FLAlertDialog.AlertDialogBuilder(this)
            alertDialogBuilder.setTitle(getString(R.string.generic_login_err_title))
            alertDialogBuilder.setPositiveButton(R.string.ok_button, null)
            alertDialogBuilder.setNeutralButton(R.string.help_button,
                    DialogInterface.OnClickListener { _, _ ->
                        NavigationHelper.openWebUrl(this, null,
                                FlipboardManager.instance.resolveUrl(ConfigStore.getConfig().accountHelpURLString), navFrom)
                    })
            alertDialogBuilder.setMessage(toastMessage)
            showDialogBuilder(alertDialogBuilder)
        } else {
            DialogHelper.showErrorDialog(this, getString(R.string.createaccount_failed_title),
                    toastMessage, false)
        }
    }

    /**
     * Sets RESULT_OK with logged_into_existing_account, then starts the animated finish. The extra
     * checks below run right after, while the exit animation plays.
     */
    private fun finishWithResult(isLoginLogEvent: Boolean) {
        setResult(Activity.RESULT_OK, Intent().putExtra("logged_into_existing_account", isLoginLogEvent))
        finish()

        // The launch function sets this extra. launchForNavResult leaves it unset and calls logout
        // from its result callback instead.
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            AccountHelper.logout(isLoginLogEvent, navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            val launchIntent = LaunchActivity.createIntent(this, "firstlaunch")
            // CLEAR_TASK together with NEW_TASK replaces the whole task with the launch screen.
            launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(launchIntent)
        }
    }

    companion object {
        /* Intent extras */
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        /**
         * These values must stay equal to the literal strings read in onCreate and
         * finishWithResult.
         */
        private const val EXTRA_IS_LOGIN_ONLY = "extra_is_login_only"
        private const val EXTRA_IN_FIRST_LAUNCH = "in_first_launch"
        private const val EXTRA_SETUP_ACCOUNT_AFTER_LOGIN = "extra_setup_account_after_login"
        private const val EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN = "extra_launch_main_activity_after_login"
        private const val EXTRA_INITIALIZED_FROM_BRIEFING_FRAGMENT = "extra_initialized_from_briefing"
        private const val EXTRA_BRIEFING_ACTION_TYPE = "briefing_action_type"
        private const val EXTRA_BRIEFING_TOPIC_NAME = "briefing_topic_name"

        /**
         * Starts the activity with the extras for setting up the account and launching the main activity after login.
         *
         * @param context the context with which to launch the activity.
         * @param isLoginOnly true if this activity should only allow for logging in.
         * @param inFirstLaunch true if this is happening from on the firstlaunch flow.
         * @param navFrom the source string indicating where this activity is being launched from.
         * @param action the page kind whose id and label are passed along as the briefing action type and topic name.
         */
        @JvmStatic
        fun launch(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String?,
                   action: PageKind) {
            // Passes false for the briefing flag and adds the setup and launch extras, so a
            // successful finish calls logout and restarts at the launch screen. The action's id
            // and label fill the header extras.
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom, false)
            intent.putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
            intent.putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.id)
            intent.putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.label)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Launches the activity and calls the given function when the activity returns either a success or
         * failure result.
         */
        @JvmStatic
        fun launchForResult(activity: FlipboardActivity, isLoginOnly: Boolean, inFirstLaunch: Boolean,
                            navFrom: String?, requestCode: Int, initializedFromBriefing: Boolean,
                            handleLoginResult: (resultCode: Int, data: Intent?) -> Unit) {
            // The result is delivered through LoginResultHandler, and the handler ignores the
            // request code.
            activity.startActivityForCallback(
                    createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, initializedFromBriefing),
                    requestCode, LoginResultHandler(handleLoginResult))
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Passes the result code and data of an activity result on to [handleLoginResult].
         */
        private class LoginResultHandler(private val handleLoginResult: (resultCode: Int, data: Intent?) -> Unit) : BaseActivity.ActivityResultListener {
            /**
             * Drops the request code and passes the rest on.
             */
            override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                handleLoginResult(resultCode, data)
            }
        }

        /**
         * Launches the activity for a result and reports through [onResult] whether the login
         * flow completed.
         */
        @JvmStatic
        fun launchForNavResult(activity: FlipboardActivity, navFrom: String, action: PageKind,
                               onResult: (loggedIn: Boolean) -> Unit) {
            // The screen is neither login-only nor first launch. The action's id and label set the
            // headers, and 2421 is the request code handed to the callback.
            val intent = createIntent(activity, isLoginOnly = false, inFirstLaunch = false,
                    navFrom = navFrom, initializedFromBriefing = false)
            intent.putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.id)
            intent.putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.label)

            activity.startActivityForCallback(
                    intent, 2421,
                    NavLoginResultCallback(navFrom, onResult))
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Handles the result of login flows requested through [launchForNavResult].
         */
        private class NavLoginResultCallback(
                private val navFrom: String,
                private val onResult: (loggedIn: Boolean) -> Unit)
            : BaseActivity.ActivityResultListener {
            /**
             * Reports true only for RESULT_OK while the manager reports no logged-in user. In that
             * case it first calls logout with the existing-account flag from the result, which is
             * false when data is null. Every other case reports false.
             */
            override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // On a successful login, set up the account before reporting success.
                if (resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isLoggedIn) {
                    val wasLoggedIntoExisting = data != null &&
                            data.getBooleanExtra("logged_into_existing_account", false)
                    AccountHelper.logout(wasLoggedIntoExisting, navFrom)
                    onResult(true)
                } else {
                    onResult(false)
                }
            }
        }

        /**
         * Builds the intent that starts this activity.
         *
         * @param context the context with which to launch the activity.
         * @param isLoginOnly true if this activity should only allow for logging in.
         * @param inFirstLaunch true if this is happening from on the firstlaunch flow.
         * @param navFrom the source string indicating where this activity is being launched from.
         * @param initializedFromBriefing true if this activity was started from the briefing fragment.
         */
        private fun createIntent(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean,
                                 navFrom: String?, initializedFromBriefing: Boolean = false): Intent {
            // initializedFromBriefing defaults to false. navFrom may be null, and onCreate then
            // keeps its default.
            return Intent(context, AccountLoginActivity::class.java).apply {
                putExtra(EXTRA_IS_LOGIN_ONLY, isLoginOnly)
                putExtra(EXTRA_IN_FIRST_LAUNCH, inFirstLaunch)
                putExtra(EXTRA_INITIALIZED_FROM_BRIEFING_FRAGMENT, initializedFromBriefing)
                putExtra(EXTRA_NAV_FROM, navFrom)
            }
        }
    }
}
