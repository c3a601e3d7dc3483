/*
 * Routes the Firebase push token and incoming push data either to an in-process event relay or to
 * the flap server and the notification display. When the app is inBriefing and the user has no
 * Flipboard account, tokens, user changes and messages go to the relay as FcmEvents; otherwise the
 * token is registered with flap and pushes are shown as notifications. Registration state lives in
 * two flags: a persisted "registered" flag that a new token or a user change clears, and an
 * in-memory "registering" flag that blocks overlapping requests. The Rx callbacks at the end of
 * the file set and clear these flags.
 */
package flipboard.fcm

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import flipboard.json.Json
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationHelper
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.service.User
import flipboard.toolbox.booleanPref
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.EventRelay
import flipboard.util.HelpshiftHelper
import flipboard.util.LauncherShortcuts
import flipboard.util.Log

object FcmManager {
    private val eventQueue: EventRelay<FcmEvent> = EventRelay()
    private val log = Log.getLog("fcm")
    /**
     * Set just before a request starts; RegisterFinishedAction clears it when the subscription
     * ends, whether the request succeeded or failed.
     */
    private var registeringWithFlap = false
    /**
     * Stored in global shared preferences, so a successful registration holds across restarts;
     * only RegisterSuccessAction sets it to true.
     */
    private var fcmRegisteredWithFlap by Preferences.globalSharedPrefs.booleanPref()
    private var notificationsSuppressed = false
    @JvmStatic
    val fcmToken: String?
        get() = FirebaseInstanceId.getInstance().token

    fun onUserLoggedIn(user: User) {
        registerWithFlap(user)
    }

    fun onNewToken() {
        log.debug("%s", "Got a new token: $fcmToken, user anonymous: ${FlipboardManager.instance.user.isFlipboardAccountAbsent}")

        // The server holds the old token, so the flag is cleared first, letting the
        // registerWithFlap call below send the new one.
        fcmRegisteredWithFlap = false

        if (isEligibleForFlap()) {
            log.debug("%s", "Sending token to Briefing")

            eventQueue.post(TokenEvent(fcmToken))
        } else {
            log.debug("%s", "Sending token to Flipboard")

            registerWithFlap(FlipboardManager.instance.user)
        }

        // Helpshift gets the token on both paths.
        HelpshiftHelper.registerHelpshiftDeviceToken(FlipboardManager.instance.appContext, FirebaseInstanceId.getInstance().token)
    }

    /**
     * The user argument, if present, has its token unregistered; the relay gets the change either
     * way, and the current user is registered only when not on the relay path.
     */
    fun onUserChanged(current: User, user: User?) {
        if (user != null) {
            unregisterFromFlap(user)
        }

        fcmRegisteredWithFlap = false
        eventQueue.post(UserChangeEvent(current, user, fcmToken))

        if (!isEligibleForFlap()) {
            registerWithFlap(current)
        }
    }

    @JvmStatic
    fun retryRegistration() {
        registerWithFlap(FlipboardManager.instance.user)
    }

    /**
     * Synchronized so two callers cannot both pass the flag check below and start two requests.
     */
    @Synchronized private fun registerWithFlap(user: User) {
        val token = fcmToken
        if (token == null) {
            log.debug("FCM token is null when trying to register")
            return
        }

        log.debug("%s", "Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registeringWithFlap")
        // Skips when already registered or when a request is in flight; clearing the persisted
        // flag is what allows a later retry.
        if (fcmRegisteredWithFlap || registeringWithFlap) {
            return
        }

        log.debug("%s", "User logged in: ${user.hasUid()}, can show ${canShowNotifications()}")
        // Needs a uid, permission to show notifications, and not being on the relay path.
        if (user.hasUid() && canShowNotifications() && !isEligibleForFlap(user)) {
            registeringWithFlap = true
            log.debug("%s", "Actually starting to register with flap")
            // Runs on the io scheduler under the background request tracker; EmptySubscriber only
            // starts the request, and results act through the side-effect callbacks.
            FlipboardManager.instance.flapClient.client.registerNotificationToken(token)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .compose(FlipboardManager.instance.networkManager.backgroundRequestTracker("register fcm token"))
                    .doOnCompleted(RegisterSuccessAction)
                    .doOnError(RegisterErrorHandler)
                    .doOnUnsubscribe(RegisterFinishedAction)
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * No-op for users without a uid; failures are only logged, nothing is retried.
     */
    private fun unregisterFromFlap(user: User) {
        if (user.hasUid()) {
            FlipboardManager.instance.flapClient.client.unregisterNotificationToken(user.uid, fcmToken)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .doOnCompleted(UnregisterSuccessAction(user))
                    .doOnError(UnregisterErrorHandler)
                    .subscribe(EmptySubscriber())
        }
    }

    fun handleMessage(context: Context, data: Map<String, String?>) {
        // A push that Helpshift claims is not handled again here.
        if (HelpshiftHelper.handleHelpshiftPush(context, data)) {
            return
        }
        if (isEligibleForFlap()) {
            eventQueue.post(ContextMessageEvent(context, data))
        } else {
            // Outside the relay path, pushes are dropped while notifications are not allowed or
            // are suppressed.
            if (canShowNotifications() && !notificationsSuppressed) {
                NotificationHelper.show(context, buildNotificationMessage(data))
            }
        }
    }

    /**
     * Copies the string fields as they are; dateSent and expireAt are parsed as Long, so a value
     * like "abc" is logged and the field keeps its default.
     */
    private fun buildNotificationMessage(data: Map<String, String?>): NotificationMessage {
        val message = NotificationMessage()
        message.uid = data["uid"]
        message.title = data["title"]
        message.alert = data["alert"]
        message.actionURL = data["actionURL"]
        message.ignoreUid = data["ignoreUid"]
        message.smallImage = data["smallImage"]
        message.largeImage = data["largeImage"]

        try {
            data["dateSent"]?.let { message.dateSent = it.toLong() }
        } catch (e: NumberFormatException) {
            Log.MAIN.warnThrowable(e)
        }

        message.usage_event_type = data["usage_event_type"]
        message.flab_cell_id = data["flab_cell_id"]
        message.flab_experiment_id = data["flab_experiment_id"]

        try {
            data["expireAt"]?.let { message.expireAt = it.toLong() }
        } catch (e: NumberFormatException) {
            Log.MAIN.warnThrowable(e)
        }

        // The group JSON is assigned only when parsing gives a non-null object.
        data["group"]?.let { Json.fromJson(it, NotificationMessage.Group::class.java)?.let { message.group = it } }

        return message
    }

    /**
     * Defaults to the current user; true only inside Briefing for a user without a Flipboard
     * account.
     */
    private fun isEligibleForFlap(user: User = FlipboardManager.instance.user) = FlipboardManager.instance.inBriefing && user.isFlipboardAccountAbsent

    // Inside Briefing, notifications are only shown when the main app is not installed
    private fun canShowNotifications() =
        !FlipboardManager.instance.inBriefing || !LauncherShortcuts.isFlipboardInstalled(FlipboardManager.instance.appContext)

    private class UnregisterSuccessAction(private val user: User) : rx.functions.Action0 {
        override fun call() {
            log.debug("%s", "Device unregistered on server: $user")
        }
    }

    private object UnregisterErrorHandler : rx.functions.Action1<Throwable> {
        override fun call(t: Throwable?) {
            logError(t)
        }

        fun logError(err: Throwable?) {
            Log.MAIN.warn("unregisterNotification failed: %s", err)
        }
    }

    private object RegisterSuccessAction : rx.functions.Action0 {
        override fun call() {
            fcmRegisteredWithFlap = true
            log.debug("%s", "Successfully registered with flap")
        }
    }

    private object RegisterFinishedAction : rx.functions.Action0 {
        override fun call() {
            registeringWithFlap = false
        }
    }

    private object RegisterErrorHandler : rx.functions.Action1<Throwable> {
        override fun call(t: Throwable?) {
            logError(t)
        }

        fun logError(err: Throwable?) {
            Log.MAIN.warn("registerNotification failed: %s", err)
        }
    }
}
