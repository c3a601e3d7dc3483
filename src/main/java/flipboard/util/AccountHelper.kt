/*
 * Handles signing in and creating accounts with an SSO token, an email and password connect, or a
 * plain password login, and reports each outcome to a ResultListener. The SSO and email paths
 * build a flap request, put a state upsync in front of it in briefing mode, run it on the IO
 * scheduler, and turn the UserInfo response into either onLoginSuccess or onLoginFailure. Password
 * login goes through FlipboardManager.login and maps its LoginMessage to an error string. Both
 * outcome helpers log analytics first and then pass the listener callback to runWhenReady. Logout
 * and activation update onboarding state, first-launch flags and preferences, and send usage,
 * Firebase and Adjust events.
 */
package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.abtest.ExperimentManager
import flipboard.model.UserInfo
import flipboard.resources.Resources2.StringRes
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardManager.LoginMessage
import flipboard.service.User
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import rx.Observable

object AccountHelper {

    /**
     * onLoginSuccess reads smartLock and savedCredential to choose the smart_lock_usage_type
     * analytics value. The other fields are handed back to the listener as they are.
     */
    class UserCredential(val email: String, val username: String?, val password: String, val smartLockId: String?,
                         val smartLock: Boolean, val savedCredential: Boolean)

    /**
     * Each constant's name is sent unchanged as the Firebase "method" parameter and as the error
     * event's target_id, so renaming a constant changes the logged value.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter;
    }

    /**
     * Both callbacks are delivered through FlipboardManager.runWhenReady, not straight from the
     * request's doOnNext or doOnError.
     */
    interface ResultListener {
        fun onSuccess(method: SignInMethod, isSignIn: Boolean, userCredential: UserCredential?)

        fun onFailure(errorMessage: String?)
    }

    /**
     * For example, "googleplus" maps to google, but "google" or "flipboard" throw. Because
     * signInWithSsoToken calls this first, an unsupported id reaches the caller as an exception,
     * and no listener callback runs.
     */
    fun parseSignInMethod(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "facebook" -> SignInMethod.facebook
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            "twitter" -> SignInMethod.twitter
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    private fun withStateUpsync(original: Observable<UserInfo>): Observable<UserInfo> {
        // Outside briefing mode the request is returned untouched, so no state is upsynced.
        if (!FlipboardManager.instance.inBriefing) {
            return original
        }
        // In briefing mode, upsync the pending user state first and only then run the original request.
        // An upsync error is reported and passed on to the subscriber.
        val user = FlipboardManager.instance.user
        // The apply hook sets suppressSync on the user before the pending state is taken below.
        user.syncState(object : User.StateUpdate {
            override fun apply(): Boolean {
                user.suppressSync = true
                return true
            }
        })
        // The pending state is read and then cleared, so only this upsync request carries it.
        val userState = user.pendingState
        user.pendingState = null

        // flatMap subscribes to the original request once for each item the upsync emits, so the
        // original does not start before the upsync responds.
        return user.putUserStateRequest(userState)
                .doOnError { CrashReporter.reportException(RuntimeException("Error upsyncing state before creating an account", it)) }
                .flatMap { original }
    }

    fun signInWithSsoToken(
            serviceIdentifier: String,
            token: String,
            coppaBirthdate: String?,
            coppaGuardianEmail: String?,
            isSignIn: Boolean,
            resultListener: ResultListener
    ) {
        // The service id is checked before the token, so an unknown id throws even when the token
        // is blank.
        val signInMethod = parseSignInMethod(serviceIdentifier)
        // A blank token such as "  " fails at once with errorType empty_token and a null message,
        // and no request is sent.
        if (token.isBlank()) {
            onLoginFailure(resultListener, signInMethod, null, EventDataType.empty_token.name, isSignIn)
            return
        }

        // isSignIn picks between the flap login call and the connect call. Both take the same four
        // arguments.
        val request = if (isSignIn) {
            FlipboardManager.instance.flapClient.client.loginWithSsoToken(
                    serviceIdentifier,
                    token,
                    coppaBirthdate,
                    coppaGuardianEmail
            )
        } else {
            FlipboardManager.instance.flapClient.client.connectWithSsoToken(
                    serviceIdentifier,
                    token,
                    coppaBirthdate,
                    coppaGuardianEmail
            )
        }
        withStateUpsync(request)
                .subscribeOnIo()
                .doOnNext { userInfo ->
                    if (userInfo == null) {
                        onLoginFailure(
                                resultListener = resultListener,
                                signInMethod = signInMethod,
                                errorMessage = "Unexpected null response from flap",
                                errorType = "empty_flap_response",
                                isSignInAttempt = isSignIn)
                    } else if (!userInfo.success) {
                        // The server's numeric error code, turned into a string, is used as the
                        // tracked error type.
                        onLoginFailure(
                                resultListener = resultListener,
                                signInMethod = signInMethod,
                                errorMessage = userInfo.errormessage,
                                errorType = userInfo.errorcode.toString(),
                                isSignInAttempt = isSignIn)
                    } else {
                        ExperimentManager.saveServerExperiments(userInfo.experiments)
                        // The success path runs inside loginWithUserInfo's callback. First-launch
                        // state is cleared only when signing in, not when connecting.
                        FlipboardManager.instance.loginWithUserInfo(userInfo) { _, _, _ ->
                            if(isSignIn) {
                                FlipboardManager.instance.clearFirstLaunch()
                            }
                            onLoginSuccess(resultListener, signInMethod, userInfo.hasToc, null)
                        }
                    }
                }
                .doOnError {
                    // The throwable's message serves as both the user-facing message and the
                    // tracked error type.
                    onLoginFailure(resultListener, signInMethod, it.message, it.message, isSignIn)
                }
                .subscribe(LoggingSubscriber())
    }

    fun signInWithEmail(
            usernameOrEmail: String,
            password: String,
            birthday: String?,
            smartLockIdToken: String?,
            resultListener: ResultListener
    ) {
        // The from value tells the connect call whether the request came from briefing mode.
        val from = if (FlipboardManager.instance.inBriefing) "briefing_plus" else "flipboard"
        val createObservable = withStateUpsync(FlipboardManager.instance.flapClient.client.connect(usernameOrEmail, birthday, password, null, from, smartLockIdToken))
                .subscribeOnIo()
                .doOnNext { userInfo ->
                    if (userInfo == null) {
                        // Email failures pass a null error type and false for isSignInAttempt, so
                        // the error event records nav_from as "signup".
                        onLoginFailure(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                    } else if (!userInfo.success) {
                        onLoginFailure(resultListener, SignInMethod.flipboard, userInfo.errormessage, null, false)
                    } else {
                        ExperimentManager.saveServerExperiments(userInfo.experiments)
                        // A nested userInfo is used when the response has one. Otherwise the
                        // top-level response supplies the userid, services and magazines.
                        val responseInfo = userInfo.userInfo ?: userInfo
                        val userid = responseInfo.userid
                        var user = FlipboardManager.instance.user
                        // A different userid replaces the current user, and the steps below run on
                        // the new instance.
                        if (userid != user.uid) {
                            user = User(userid)
                            FlipboardManager.instance.user = user
                            user.requestSync()
                        }

                        // Services and magazines are applied to whichever user is current after
                        // the userid check: either the existing user or the new one.
                        user.updateServices(responseInfo.myServices, responseInfo.myReadLaterServices)
                        user.setMagazines(responseInfo.magazines)

                        // smartLock is true exactly when a smartLockIdToken is given, and
                        // savedCredential is always false here. With a token, onLoginSuccess
                        // therefore logs "sign_in_hint".
                        val userCredential = UserCredential(usernameOrEmail, birthday, password, smartLockIdToken, smartLockIdToken != null, false)
                        onLoginSuccess(resultListener, SignInMethod.flipboard, userInfo.hasToc, userCredential)
                        // Observers are notified after the listener callback has been queued on
                        // runWhenReady.
                        FlipboardManager.instance.observable.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, user)
                    }
                }
                .doOnError {
                    // The throwable's details are not passed on; the listener receives a null
                    // message.
                    onLoginFailure(resultListener, SignInMethod.flipboard, null, null, false)
                }
        // The upsync wrapper is applied to connect before subscribeOnIo and doOnNext, so in briefing
        // mode the upsync runs before connect. An upsync error also goes through the doOnError above.
        createObservable.subscribe(EmptySubscriber())
    }

    fun signInWithPassword(usernameOrEmail: String, password: String, guardianEmail: String?, smartLock: Boolean, resultListener: ResultListener) {
        val userCredential = UserCredential(usernameOrEmail, null, password, guardianEmail, guardianEmail != null, false)
        signInWithCredentials(userCredential, smartLock, resultListener)
    }

    /**
     * The login callback's result argument is not used. Only loginMessage and message decide the
     * outcome.
     */
    fun signInWithCredentials(userCredential: UserCredential, smartLock: Boolean, resultListener: ResultListener) {
        FlipboardManager.instance.login(userCredential.email, userCredential.password, smartLock) { result, loginMessage, message ->
            if (loginMessage == LoginMessage.SUCCEEDED) {
                FlipboardManager.instance.clearFirstLaunch()
                onLoginSuccess(resultListener, SignInMethod.flipboard, true, userCredential)
            } else {
                // Only ACCOUNT_DISABLED passes on the message from the login callback. Any
                // LoginMessage not listed here falls back to the generic try-again string.
                val errorMessage: String? = when (loginMessage) {
                    LoginMessage.WRONG_CREDENTIALS -> FlipboardManager.instance.appContext.getString(StringRes.generic_unauthorized_err_msg)
                    LoginMessage.ACCOUNT_DISABLED -> message as String?
                    LoginMessage.OFFLINE -> FlipboardManager.instance.appContext.getString(StringRes.fl_account_login_failed_offline_message)
                    LoginMessage.MAINTENANCE -> FlipboardManager.instance.appContext.getString(StringRes.under_construction_msg)
                    else -> FlipboardManager.instance.appContext.getString(StringRes.please_try_again_later)
                }
                // The error type is null, and the attempt is tracked as a sign-in.
                onLoginFailure(resultListener, SignInMethod.flipboard, errorMessage, null, true)
            }
        }
    }

    private fun onLoginSuccess(resultListener: ResultListener, signInMethod: SignInMethod, isSignIn: Boolean, userCredential: UserCredential?) {
        // isSignIn alone picks the Firebase event name, whatever the sign-in method.
        val analyticsEventName = if(isSignIn) "logged_in" else "created_account"
        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        val params = Bundle()
        params.putString("method", signInMethod.name)
        // The smart_lock_usage_type parameter is added only when a credential is present and
        // flagged smartLock. For example, smartLock=true with savedCredential=false logs
        // "sign_in_hint".
        if (userCredential != null && userCredential.smartLock) {
            params.putString("smart_lock_usage_type", if(userCredential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        firebaseAnalytics.logEvent(analyticsEventName, params)
        FlipboardManager.instance.runWhenReady { resultListener.onSuccess(signInMethod, isSignIn, userCredential) }
    }

    /**
     * The error is tracked at once, while the listener callback waits for runWhenReady.
     */
    private fun onLoginFailure(resultListener: ResultListener, signInMethod: SignInMethod, errorMessage: String?, errorType: String?, isSignInAttempt: Boolean) {
        trackSignInError(errorType, signInMethod, isSignInAttempt)
        FlipboardManager.instance.runWhenReady { resultListener.onFailure(errorMessage) }
    }

    fun logout(hasAlternateFlow: Boolean, navFrom: String) {
        // Without an alternate flow, briefing mode counts as activation, which sets onboarding
        // state 3, and other modes set state 2. First-launch sections are shown in both cases.
        if (!hasAlternateFlow) {
            if (FlipboardManager.instance.inBriefing) {
                trackActivation(navFrom)
            } else {
                OnboardingPrefs.setOnboardingState(2)
            }
            FirstLaunchHelper2.showFirstLaunchSections()
        }
        // These resets run whether or not there is an alternate flow.
        FlipboardManager.instance.clearFirstLaunch()
        FlipboardManager.instance.hasAlternateFlow = false
        // apply() writes the preference removal asynchronously.
        FlipboardManager.instance.preferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    @JvmStatic
    fun trackActivation(navFrom: String) {
        // One call sends the same activation to three places: the usage event with nav_from, the
        // Firebase "activated" event with source, and the Adjust event.
        UsageEvent.create(EventAction.activated, EventCategory.firstlaunch)
                .set(CommonEventData.nav_from, navFrom)
                .submit()

        OnboardingPrefs.setOnboardingState(3)

        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        val params = Bundle()
        params.putString("source", navFrom)
        firebaseAnalytics.logEvent("activated", params)

        val adjustEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
        Adjust.trackEvent(adjustEvent)
    }

    @JvmStatic
    fun hasPendingAccount(): Boolean {
        // Returns true when the user has no Flipboard account or the pending-details preference is
        // set. The preference counts as false when it is missing.
        return FlipboardManager.instance.user.isFlipboardAccountAbsent ||
                FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false)
    }

    /**
     * errorType may be null, as on the email and password paths. nav_from records "signin" or
     * "signup" according to isSignInAttempt.
     */
    fun trackSignInError(errorType: String?, signInMethod: SignInMethod, isSignInAttempt: Boolean) {
        val event = UsageEvent.create(EventAction.display_error, EventCategory.general)
        event.set(CommonEventData.type, errorType)
        event.set(CommonEventData.target_id, signInMethod)
        event.set(CommonEventData.nav_from, if (isSignInAttempt) "signin" else "signup")
        event.submit()
    }
}
