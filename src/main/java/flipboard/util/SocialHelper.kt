/*
 * Gathers the app's social actions on feed items and sections into one singleton: liking, sharing,
 * flipping into magazines, commenting, reporting, blocking and muting. Most entry points follow
 * the same path. They check the network, a pending account or a missing service account. They show
 * an OptionDialogFragment when the user must log in or confirm. Only then do they call the network
 * client, either through a callback-based Flap request or through an RxJava observable run on IO
 * and observed on the main thread. Whether a like is also shared to the "facebook" account is
 * settled by a one-time dialog, and its answer is kept both in the Facebook prefs and in the
 * in-memory Facebook setting.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.activities.TypedStringHolder
import flipboard.app.flipping.ScreenshotPool
import flipboard.core.R
import flipboard.gui.CommentaryStrings
import flipboard.gui.ItemZoomSheet
import flipboard.gui.ProgressToast
import flipboard.gui.community.CommunityJoinPrompts
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.json.Json
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.service.Account
import flipboard.service.ReloginHandler
import flipboard.service.CrashListener
import flipboard.service.FLAdManager
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.settings.Facebook
import flipboard.settings.Settings
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.LoggingSubscriber
import flipboard.toolbox.events.LifecycleBindings
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import net.hockeyapp.android.ExceptionHandler
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Comparator

/**
 * Keeps no per-call state of its own. Each method receives the activity, section or item it works
 * on, and the only shared data is the preferences that the share-sheet ranking reads and writes.
 */
object SocialHelper {
    val log = Log.getLog("SocialHelper")

    /**
     * Notified once a comment has been flagged.
     */
    interface ActionCallback {
        fun onFlagComplete()
    }

    /**
     * Read once when this object is first used. Some methods use this field and others call
     * FlipboardManager.instance directly.
     */
    val flipboardManager = FlipboardManager.instance


    /**
     * Whether the comment may be reported: a comment from the Flipboard service, written by someone else,
     * while the current user is not anonymous.
     */
    @JvmStatic
    fun canReportComment(commentary: Commentary): Boolean {
        // The service match ignores case. A null service, or a null comment id on the line below,
        // makes the comment unreportable.
        val isFlipboardService = commentary.service != null && commentary.service.equals("flipboard", ignoreCase = true)
        // A comment with a null userid is never treated as the current user's own, so it can still
        // be reported.
        val isOwnUser = commentary.userid != null && commentary.userid == FlipboardManager.instance.user.uid
        // All four conditions must hold. Anonymous users, other services, comments without an id
        // and the user's own comments are all excluded.
        return !FlipboardManager.instance.user.isFlipboardAccountAbsent && isFlipboardService && commentary.id != null && !isOwnUser
    }

    // Share targets picked more often come first.
    private val sortComparator = Comparator<IntentPickerSheetView.ActivityInfo> { left, right ->
        val prefs = flipboardManager.preferences
        // Sorts in descending order of use. If left was used 5 times and right 2 times, the result
        // is 2 - 5 = -3, so left sorts first. Targets with no stored key count as 0, and equal
        // counts return 0.
        prefs.getInt(usageCountKey(right), 0) - prefs.getInt(usageCountKey(left), 0)
    }

    /**
     * Toggles the like state of the item, asking the user to log in to the item's service first if needed.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        // All like state is read from and written to primaryItem, not contentItem. The service to
        // like through comes from the primary item's social service name.
        val primaryItem = contentItem.primaryItem
        val liked = primaryItem.isLiked
        val newLiked = !liked
        val service = flipboardManager.findService(primaryItem.socialServiceName())
        // When offline, nothing is sent. Assigning !newLiked writes back the value read at the
        // start of this method.
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
            primaryItem.isLiked = !newLiked
            ProgressToast.showWarning(activity, activity.resources.getString(R.string.network_not_available))
        } else if (!newLiked && !primaryItem.canUnlike(service)) {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.unlike_error_title)
            dialog.setMessage(Format.format(activity.getString(R.string.unlike_error_unsupported_format), service.getName()))
            dialog.setPositiveTextRes(R.string.ok_button)
            dialog.show(activity.supportFragmentManager, "error_like")
            primaryItem.isLiked = true
        } else {
            // With no account for the service, a like asks the user to log in first. An unlike is
            // dropped and the item is marked not liked.
            if (flipboardManager.user.getAccountForService(service.id) == null) {
                if (newLiked) {
                    val dialog = OptionDialogFragment()
                    dialog.setTitleRes(R.string.login_alert_title)
                    dialog.setMessage(CommentaryStrings.loginAlertLikeMessage(activity, service))
                    dialog.setNegativeTextRes(R.string.cancel_button)
                    dialog.setPositiveTextRes(R.string.ok_button)
                    dialog.setListener(object : DialogListenerAdapter() {
                        override fun onNegativeClick(dialog: DialogFragment) {
                            // Undo the optimistic is liked setting
                            primaryItem.isLiked = !newLiked
                        }

                        override fun onPositiveClick(dialog: DialogFragment) {
                            // The "flipboard" service uses the app's own login flow. Any other
                            // service opens ServiceLoginActivity, and the like is retried only
                            // when that activity returns RESULT_OK.
                            if (service.id == "flipboard") {
                                NavigationHelper.openLogin(activity, navFrom)
                            } else {
                                val intent = Intent(activity, ServiceLoginActivity::class.java)
                                intent.putExtra("service", service.id)
                                intent.putExtra("viewSectionAfterSuccess", false)
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                                // Request code 201 is passed to startActivityForCallback. The
                                // lambda only looks at resultCode, so requestCode and data are
                                // ignored.
                                activity.startActivityForCallback(intent, 201) { requestCode, resultCode, data ->
                                    if (resultCode == Activity.RESULT_OK) {
                                        likeWithFacebookPrompt(service, contentItem, newLiked, activity, section, navFrom)
                                    } else {
                                        primaryItem.isLiked = !newLiked
                                    }
                                }
                            }
                        }

                        // Dismissing the login dialog reverts the like the same way as pressing
                        // Cancel.
                        override fun onCancel(dialog: DialogFragment) {
                            primaryItem.isLiked = !newLiked
                        }
                    })
                    dialog.show(activity.supportFragmentManager, "login")
                } else {
                    // Don't attempt to unlike an item for which we have no account.
                    primaryItem.isLiked = false
                }
            } else {
                // An account already exists, so the like goes on to the optional Facebook question
                // and then to sendLike.
                likeWithFacebookPrompt(service, contentItem, newLiked, activity, section, navFrom)
            }
        }

    }

    /**
     * Sends the like, first asking once whether likes in public magazines should also be shared to
     * the linked "facebook" account. The question appears only while the Facebook prefs lack
     * "implicit_share_facebook", the primary item's service is "flipboard", the user has a
     * Flipboard account, a facebook account exists and the section is a public magazine. Both
     * answers store the choice and then call sendLike. service must be non-null, because both
     * paths assert it with !!.
     */
    @JvmStatic
    fun likeWithFacebookPrompt(service: ConfigService?, contentItem: FeedItem, liked: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        val user = FlipboardManager.instance.user
        val account = user.getAccountForService("facebook")
        val prefs = Settings.getPrefsFor(Facebook::class.java)

        if (!prefs.contains("implicit_share_facebook") && contentItem.primaryItem.service == "flipboard" && !user.isFlipboardAccountAbsent && account != null && section.isPublicMagazine()) {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.facebook_open_graph_alert_title)
            dialog.setMessageRes(R.string.facebook_open_graph_alert_message)
            dialog.setPositiveTextRes(R.string.yes_button)
            dialog.setNegativeTextRes(R.string.no_button)
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    setImplicit(true)
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    setImplicit(false)
                }

                // The answer is written to the in-memory Facebook setting, which sendLike reads
                // when it builds the request. It is also written to prefs, where the key's mere
                // presence stops this dialog from showing again.
                fun setImplicit(implicitShareFacebook: Boolean) {
                    Facebook.implicit_share_facebook = implicitShareFacebook
                    prefs.edit().putBoolean("implicit_share_facebook", implicitShareFacebook).apply()

                    sendLike(service!!, contentItem, liked, activity, section, navFrom)
                }
            })
            dialog.show(activity.supportFragmentManager, "implicit_share_facebook")
        } else {
            sendLike(service!!, contentItem, liked, activity, section, navFrom)
        }
    }

    /**
     * Toggles the Flipboard like of [itemForLikes], asking to log in or to join the community first if needed.
     */
    @JvmStatic
    fun toggleFlipboardLike(flipboardActivity: FlipboardActivity, section: Section, contentItem: FeedItem, itemForLikes: FeedItem, navFrom: String) {
        // A pending account must finish logging in first. After a successful login the whole
        // method runs again from the top, so every check below is redone. A failed login does
        // nothing.
        if (AccountHelper.hasPendingAccount()) {
            AccountLoginActivity.launchForNavResult(flipboardActivity, navFrom, TypedStringHolder(null)) { loggedIn ->
                if (loggedIn) {
                    toggleFlipboardLike(flipboardActivity, section, contentItem, itemForLikes, navFrom)
                }
            }
            return
        }
        // A user who is not a member of a community group gets a join prompt instead of a like.
        if (section.isCommunityGroup() && !section.getMeta().isMember()) {
            CommunityJoinPrompts.showJoinPrompt(flipboardActivity, section, navFrom)
            return
        }
        val flipboardSocialActivityId = itemForLikes.flipboardSocialActivityId
        // Without flipboardSocialActivityId there is nothing to address the request to. The case
        // is reported to CrashReporter with the section's remote id and the item as JSON, and no
        // request is sent.
        if (flipboardSocialActivityId == null) {
            CrashReporter.reportException(IllegalStateException("Cannot like/unlike an item without oid"),
                    "section: " + section.getRemoteId() + ", item: " + Json.toJson(itemForLikes))
            return
        }
        // Wrapped in an Action0 so it can run either at once or after the Facebook question below.
        // The target state is computed when it runs, from itemForLikes.isLiked at that moment.
        val sendLikeRequest = Action0 {
            val liked = !itemForLikes.isLiked
            // A failure only shows a warning toast built for the "flipboard" service and the
            // attempted direction. EmptySubscriber ignores the result.
            FlipboardManager.instance.flapClient.setItemLiked(contentItem, itemForLikes, section, flipboardSocialActivityId, liked, navFrom)
                    .doOnError {
                        val message = CommentaryStrings.likeErrorTitle(flipboardActivity, FlipboardManager.instance.findService("flipboard"), liked)
                        ProgressToast.showWarning(flipboardActivity, message)
                    }
                    .subscribe(EmptySubscriber())
            // This checks itemForLikes.isLiked as read after setItemLiked has been called. The ad
            // metric is logged only when contentItem has a flintAd and metricValues.like is
            // non-null.
            if (itemForLikes.isLiked) {
                val flintAd = contentItem.flintAd
                val metricValues = contentItem.metricValues
                if (flintAd != null && metricValues != null && metricValues.like != null) {
                    FLAdManager.logAdMetric(metricValues.like, flintAd, true, false)
                }
            }
        }
        val user = FlipboardManager.instance.user
        val account = user.getAccountForService("facebook")
        val prefsFor = Settings.getPrefsFor(Facebook::class.java)
        // This is the same one-time Facebook question as in likeWithFacebookPrompt, except that
        // the item's service is not checked here.
        if (!prefsFor.contains("implicit_share_facebook") && !user.isFlipboardAccountAbsent && account != null && section.isPublicMagazine()) {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.facebook_open_graph_alert_title)
            dialog.setMessageRes(R.string.facebook_open_graph_alert_message)
            dialog.setPositiveTextRes(R.string.yes_button)
            dialog.setNegativeTextRes(R.string.no_button)
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    setImplicit(true)
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    setImplicit(false)
                }

                // Stores the answer in memory and in prefs, then sends the like request.
                fun setImplicit(implicitShareFacebook: Boolean) {
                    Facebook.implicit_share_facebook = implicitShareFacebook
                    prefsFor.edit().putBoolean("implicit_share_facebook", implicitShareFacebook).apply()
                    sendLikeRequest.call()
                }
            })
            dialog.show(flipboardActivity.supportFragmentManager, "implicit_share_facebook")
        } else {
            sendLikeRequest.call()
        }
    }

    /**
     * Shares the item to its service, asking the user to log in to that service first if needed.
     */
    @JvmStatic
    fun shareItemIfLoggedIn(activity: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        // When offline, a warning toast is shown and nothing else happens.
        if (!FlipboardManager.instance.networkManager.isNetworkAvailable) {
            ProgressToast.showWarning(activity!!, activity.resources.getString(R.string.network_not_available))
            return
        }
        // Nothing happens for a null or non-resumed activity, so dialogs are only ever shown on a
        // resumed activity.
        if (activity != null && activity.isResumed) {
            val item = feedItem.primaryItem
            val service = flipboardManager.findService(item.service)
            // Sharing goes through the primary item's own service. Without an account for it, a
            // login dialog leads to ServiceLoginActivity, and the share continues only on
            // RESULT_OK. Cancelling simply stops.
            if (flipboardManager.user.getAccountForService(service.id) == null) {
                // user is logged out
                val dialog = OptionDialogFragment()
                dialog.setTitleRes(R.string.login_alert_title)
                dialog.setMessage(CommentaryStrings.loginAlertShareMessage(activity, service))
                dialog.setNegativeTextRes(R.string.cancel_button)
                dialog.setPositiveTextRes(R.string.ok_button)
                dialog.setListener(object : DialogListenerAdapter() {

                    override fun onPositiveClick(dialog: DialogFragment) {
                        val intent = Intent(activity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", service.id)
                        intent.putExtra("viewSectionAfterSuccess", false)
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                        activity.startActivityForCallback(intent, 201) { requestCode, resultCode, data ->
                            if (resultCode == Activity.RESULT_OK) {
                                shareToService(activity, section, item, navFrom)
                            }
                        }
                    }
                })
                dialog.show(activity.supportFragmentManager, "login")
            } else {
                // user is logged in
                shareToService(activity, section, item, navFrom)

            }
        }
    }

    /**
     * Sends a like or unlike through flap.likeItem. First it sets primaryItem.isLiked to the
     * target state, and for likes only it posts a toast with the service's past-tense title. The
     * request callback handles usage logging, ad metrics and the user's like count on success, and
     * it reverts isLiked on error or relogin. After its own work it hands off to likeCallback for
     * logging and the warning toast.
     */
    @JvmStatic
    fun sendLike(service: ConfigService, contentItem: FeedItem, liked: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        val alertTitle = service.pastTenseLikeAlertTitle()
        if (liked && alertTitle != null) {
            FlipboardManager.instance.post(Runnable {
                val toast = activity.toast
                toast.show(Toast.LENGTH_SHORT, alertTitle)
                val root = activity.contentView
                if (root != null) {
                    // Show the toast in the upper sixth of the content.
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, root.height / 6)
                }
            })
        }
        // This outer handler never touches like state. It logs the result and, on error, shows a
        // like error message specific to the service and the direction. The inner callback below
        // delegates to it.
        val likeCallback = object : ReloginHandler() {
            override fun onSuccess(obj: Map<String, Any>) {
                log.debug("successful %slike, obj: %s", if (liked) "" else "un", obj)

            }

            override fun onError(msg: String) {
                log.warn("failed to %slike item: %s", if (liked) "" else "un", msg)
                val s = CommentaryStrings.likeErrorTitle(activity, service, liked)
                ProgressToast.showWarning(activity, s)
            }

            override fun getActivity(): FlipboardActivity {
                return activity
            }
        }
        // The observer for the UI side is held until the request finishes, so its toasts and
        // logging always run.

        val item = contentItem.primaryItem
        // Set before the request so the UI shows the new state while it runs. The callbacks below
        // undo this on failure.
        item.isLiked = liked
        val callback = object : ReloginHandler() {
            override fun onSuccess(obj: Map<String, Any>) {
                // The usage event records like or unlike, the section, the item, its service and
                // navFrom, and is sent with submit(true).
                UsageEvents.createItemEvent(UsageEvent.EventCategory.item, if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, contentItem, contentItem.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true)
                val adMetricValues = contentItem.adMetricValues
                // The ad like metric is logged only for likes, never for unlikes, and only when
                // adMetricValues is present.
                if (liked && adMetricValues != null) {
                    FLAdManager.logAdMetric(adMetricValues.like, contentItem.flintAd, true, false)
                }
                // adjustLikeCount receives the direction, so a successful unlike passes false.
                FlipboardManager.instance.user.adjustLikeCount(liked)
                val callback = likeCallback
                callback.onSuccess(obj)
            }

            override fun onError(msg: String) {
                // Restores the state the item had before this call.
                item.isLiked = !liked
                val callback = likeCallback
                callback.onError(msg)
            }

            // A relogin request also undoes the like before likeCallback handles the relogin.
            override fun showRelogin(service: String, errorMessage: String) {
                item.isLiked = !liked
                val callback = likeCallback
                callback.showRelogin(service, errorMessage)
            }

            override fun getActivity(): FlipboardActivity {
                return activity
            }
        }
        val user = FlipboardManager.instance.user
        val account = user.getAccountForService("facebook")
        var bundle: Bundle? = null
        // Unlike the prompt checks, this reads the in-memory Facebook.implicit_share_facebook. The
        // answer just given in the prompt therefore applies to this very request.
        if (Facebook.implicit_share_facebook && item.service == "flipboard" && !user.isFlipboardAccountAbsent && account != null && section.isPublicMagazine()) {
            // Sized for its single entry. When no implicit share applies, a null bundle is sent.
            bundle = Bundle(1)
            bundle.putString("implicitShare", "facebook")
        }
        FlipboardManager.instance.flap.likeItem(user, liked, section, item, bundle, callback)
    }

    /**
     * Writes the bitmap to a timestamped .jpg in the "share_images" cache folder and returns a
     * FileProvider content Uri for it. The authority comes from
     * R.string.share_file_provider_authorities. The method returns null when the bitmap is null or
     * no cache file could be created.
     */
    private fun saveShareImage(activity: FlipboardActivity, bitmap: Bitmap?): Uri? {
        if (bitmap == null) {
            return null
        }
        val context: Context = activity
        val tempImageFile = DisplayUtil.createCacheFile(context, "share_images", System.currentTimeMillis().toString() + ".jpg")
        var shareUri: Uri? = null
        if (tempImageFile != null) {
            val imageWidth = 600
            // Images wider than 600 px are scaled to a width of 600 while keeping their aspect
            // ratio. For example, 1200x800 becomes 600x400. The scaled copy is recycled after it
            // is saved, but the caller's bitmap is not.
            if (bitmap.width > imageWidth) {
                // Multiplies before dividing so the integer result loses as little as possible.
                // 799 * 600 / 1200 gives 399.
                val imageHeight = bitmap.height * imageWidth / bitmap.width
                val imageScaled = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true)
                ShareHelper.saveBitmapToFile(imageScaled, tempImageFile)
                imageScaled.recycle()
            } else {
                ShareHelper.saveBitmapToFile(bitmap, tempImageFile)
            }
            shareUri = FileProvider.getUriForFile(context, activity.resources.getString(R.string.share_file_provider_authorities), tempImageFile)
        }
        return shareUri
    }

    /**
     * Captures the activity's current flipping page, scaled to at most 600 px wide, and saves it
     * through saveShareImage. It returns that Uri, or null when there is no current page. The page
     * is released to ScreenshotPool after saving, so it must not be used afterwards.
     */
    fun captureShareImage(callingActivity: FlipboardActivity): Uri? {
        var shareUri: Uri? = null
        val flippingPage = callingActivity.currentPage
        if (flippingPage != null) {
            val bitmap: Bitmap?
            if (flippingPage.getWidth() > 600) {
                val matrix = Matrix()
                // The same factor on both axes keeps the aspect ratio. A page 1200 px wide gets a
                // factor of 0.5 and comes out 600 px wide.
                matrix.setScale(600.0f / flippingPage.getWidth(), 600.0f / flippingPage.getWidth())
                bitmap = flippingPage.transformedBitmap(matrix)
            } else {
                bitmap = flippingPage.transformedBitmap(null)
            }
            shareUri = saveShareImage(callingActivity, bitmap)
            ScreenshotPool.release(flippingPage)
        }
        return shareUri
    }

    /**
     * Builds an invite email. The subject comes from the author name and title. The body comes
     * from the invite link and magazine link, each passed twice to the format. A footer is
     * appended after three HTML line breaks, and everything goes to sendEmail with the optional
     * attachment Uri.
     */
    @JvmStatic
    fun inviteContributors(callingActivity: FlipboardActivity, authorDisplayName: String, title: String, inviteLink: String, magazineLink: String, uri: Uri?) {
        val subject = Format.format(callingActivity.getString(R.string.email_invite_to_contrubute_subject_format), authorDisplayName, title)
        val emailFooter = Format.format(callingActivity.getString(R.string.email_body_footer_format), "http://app-link.example/now")
        val bodyFormat = Format.format(callingActivity.getString(R.string.email_invite_to_contrubute_body_format), authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink)
        sendEmail(callingActivity, subject, Format.format("%s<BR/><BR/><BR/>%s", bodyFormat, emailFooter), uri)
    }

    /**
     * Opens a chooser for an ACTION_SEND intent typed message/rfc822, which limits the targets to
     * apps that accept email. Subject, attachment stream and body are each added only when
     * non-null.
     */
    @JvmStatic
    fun sendEmail(context: Context, subject: String?, body: String?, uri: Uri?) {
        val intent = Intent(Intent.ACTION_SEND)
        // With FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, the chosen app's activity is cleared from this
        // task when the task is reset from the launcher.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        intent.setType("message/rfc822")
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        if (body != null) {
            // The body is HTML. DisplayUtil.fromHtml converts it before it is placed in
            // EXTRA_TEXT.
            intent.putExtra(Intent.EXTRA_TEXT, DisplayUtil.fromHtml(body))
        }
        context.startActivity(Intent.createChooser(intent, context.resources.getString(R.string.invite_others)))
    }

    /**
     * Asks the server for a share link for the section and passes each result to
     * SectionLinkHandler with the title, activity, section and navFrom. bindTo(activity) ties the
     * subscription to the activity.
     */
    fun shareInviteLink(activity: FlipboardActivity, section: Section, navFrom: String) {
        val title = section.getDisplayTitle()
        val observable = FlipboardManager.instance.flapClient.shareSection(activity, section.getRemoteId(), title, section.getImageUrl(), false, null)
                .doOnNext(SectionLinkHandler(title, activity, section, navFrom))
        observable.bindTo(activity).subscribe(EmptySubscriber())
    }

    /**
     * Shows the share sheet for the item. Packages of Flipboard itself, Bluetooth and NFC are left out.
     */
    @JvmStatic
    fun showShareSheet(activity: FlipboardActivity?, item: FeedItem?, section: Section?, navFrom: String, changeBackground: Boolean = true,
                       listener: IntentPickerSheetView.OnIntentPickedListener? = null) {
        // Nothing is shown for a null or non-resumed activity. A null item is recorded through
        // ExceptionHandler instead of opening the sheet.
        if (activity != null && activity.isResumed) {
            if (item != null) {
                // tap_share is logged under the section category when item.isSection is true, and
                // under the item category otherwise.
                val event = UsageEvents.createItemEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                        UsageEvent.EventAction.tap_share, section, item, null)
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit()
                val excludedPackages = ArrayList(Arrays.asList("flipboard.app", "flipboard.internal", "flipboard.app.debug", "flipboard.cn",
                        "flipboard.cn.internal", "flipboard.cn.internal.debug", "com.android.bluetooth", "com.android.nfc"))
                val size = flipboardManager.getComposableAccounts().size
                val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(size)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setType("text/plain")
                shareIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                val context: Context = activity
                // When a target is picked, its use count goes up. The item is then either shared
                // through ShareHelper with a cancellable loading dialog, or, when it has no source
                // URL, a warning is shown and a non-crash report is saved. In both cases, the
                // caller's listener, the ad share metric and dismissing the sheet all follow.
                val sheetView = IntentPickerSheetView(context, shareIntent, R.string.share_button,
                        IntentPickerSheetView.OnIntentPickedListener { activityInfo ->
                            incrementUsageCount(activityInfo)
                            // TextUtils.isEmpty treats null and an empty URL the same way.
                            if (!TextUtils.isEmpty(item.sourceURL)) {
                                // getConcreteIntent turns the generic text/plain intent into one
                                // aimed at the picked app.
                                val intent = activityInfo.getConcreteIntent(shareIntent)
                                flipboard.sharepackages.ShareHelper.share(activity, section, item, intent, navFrom)
                                        .compose(activity.createLoadingDialog().setCancelable(true).setDismissOnSuccess(false).build())
                                        .subscribe(object : EmptySubscriber<Any>() {
                                            // Only errors reach the user, as the share error
                                            // toast.
                                            override fun onError(e: Throwable) {
                                                ProgressToast.showWarning(activity, activity.getString(R.string.share_error_title))
                                            }
                                        })
                            } else {
                                ProgressToast.showWarning(activity, activity.getString(R.string.share_error_title))
                                // Recorded as a saved exception rather than thrown. The
                                // description carries navFrom and the item as JSON.
                                ExceptionHandler.saveException(RuntimeException("Url is null when trying to share - Not a crash"),
                                        Thread.currentThread(), object : CrashListener() {
                                    override fun getDescription(): String {
                                        return "Opened from " + navFrom + "\n\n" + Json.toJson(item)
                                    }
                                })
                            }
                            listener?.onIntentPicked(activityInfo)
                            val flintAd = item.flintAd
                            val metricValues = item.metricValues
                            if (flintAd != null && metricValues != null && metricValues.share != null) {
                                FLAdManager.logAdMetric(metricValues.share, flintAd, true, false)
                            }
                            activity.bottomSheetLayout.dismissSheet()
                        })
                // Matches on package name only, so every activity of an excluded package is
                // dropped.
                sheetView.setFilter(IntentPickerSheetView.Filter { info ->
                    val packageName = info.componentName.packageName
                    !excludedPackages.contains(packageName)
                })
                sheetView.setMixins(mixins)
                // Ranks targets by the stored use counts that incrementUsageCount writes, most
                // used first.
                sheetView.setSortMethod(sortComparator)
                // Tablets get a wrap-content width so the sheet doesn't span the whole screen.
                // Phones fill the width.
                sheetView.layoutParams = FrameLayout.LayoutParams(if (FlipboardManager.instance.isTablet)
                    ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val layout = activity.bottomSheetLayout
                // The sheet peeks at half of the bottom sheet layout's current height.
                layout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())
                activity.bottomSheetLayout.showWithSheetView(sheetView)
                // The old background is captured before any change, so the listener below can put
                // it back.
                val background = activity.contentView.background
                if (changeBackground) {
                    val drawable = ColorDrawable(context.getColorCompat(R.color.background_light))
                    activity.contentView.background = drawable
                }
                // When the sheet becomes HIDDEN, this restores the background if it was changed
                // and then removes itself, so the listener does not stay attached after its sheet
                // closes.
                activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            if (changeBackground) {
                                activity.contentView.background = background
                            }
                            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
            } else {
                ExceptionHandler.saveException(IllegalArgumentException("Caught: item is null when trying to share using intent"),
                        Thread.currentThread(), CrashListener())
            }
        }
    }

    /**
     * Builds the preference key for a share target's use count. When the target's tag is an
     * Account, the key is "times_used_compose_" followed by that account's service. Otherwise it
     * is "times_used_" followed by the activity class name. sortComparator and incrementUsageCount
     * both depend on this format.
     */
    internal fun usageCountKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        val tag = activityInfo.tag
        val builder = StringBuilder().append("times_used_")
        val suffix = if (tag is Account) {
            "compose_" + tag.service
        } else {
            activityInfo.componentName.className
        }
        return builder.append(suffix).toString()
    }

    /**
     * Adds one to the stored count: a missing key becomes 1, and 4 becomes 5. apply() writes to
     * disk in the background, but SharedPreferences reads see the new value at once, so the next
     * sheet already ranks by it.
     */
    private fun incrementUsageCount(activityInfo: IntentPickerSheetView.ActivityInfo) {
        val key = usageCountKey(activityInfo)
        FlipboardManager.instance.preferences.edit().putInt(key, FlipboardManager.instance.preferences.getInt(key, 0) + 1).apply()
    }

    /**
     * Starts CommentsActivity. overridePendingTransition(0, 0) right after startActivity turns off
     * the opening animation.
     */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, socialCardNavFrom: String, focusCommentField: Boolean) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, socialCardNavFrom, focusCommentField))
        activity.overridePendingTransition(0, 0)
    }

    @JvmStatic
    fun openItemDetail(item: FeedItem, act: FlipboardActivity, from: String) {

        // Opens the primary item's detail section link when it has one. Otherwise it builds a
        // Section from the item and its primary item and opens that.
        val primaryItem = item.primaryItem

        val detailSectionLink = primaryItem.detailSectionLink
        if (detailSectionLink == null) {
            // For a status item without a detail link, the first child in item.items that has no
            // referredByItems gets the primary item as its referrer. At most one child is changed,
            // and children that already have referrers are left alone.
            if (primaryItem.isStatus) {
                val items = item.items
                if (items != null) {
                    val firstItem = items.firstOrNull { it.referredByItems == null }
                    firstItem?.referredByItems = listOf(primaryItem)
                }
            }
            SectionLauncher.forSection(Section(item, primaryItem)).openSection(act, from)
        } else {
            SectionLauncher.forSectionLink(detailSectionLink).openSection(act, from)
        }
    }

    /**
     * Works like shareInviteLink, but the result goes to SectionLinkShareHandler together with
     * flags, which default to 0. This subscription is not bound to the activity.
     */
    fun inviteToSection(activity: FlipboardActivity, section: Section, navFrom: String, flags: Int = 0) {
        FlipboardManager.instance.flapClient.shareSection(activity, section.getRemoteId(), section.getDisplayTitle(), section.getImageUrl(), false, null)
                .doOnNext(SectionLinkShareHandler(section, activity, navFrom, flags))
                .subscribe(EmptySubscriber())
    }

    /**
     * Shows the flip sheet for the item when the activity supports it, otherwise opens the share screen.
     */
    @JvmStatic
    @JvmOverloads
    fun showFlipUi(activity: FlipboardActivity, itemView: View?, section: Section?, rootItem: FeedItem, navFrom: String, actionTarget: String?,
                   backgroundView: View? = null, backgroundColorRes: Int = 0) {
        // A pending account must log in first. The rerun passes the same item and actionTarget,
        // but not backgroundView or backgroundColorRes, so their defaults apply on that call.
        if (AccountHelper.hasPendingAccount()) {
            AccountLoginActivity.launchForNavResult(activity, navFrom, TypedStringHolder(actionTarget)) { loggedIn ->
                if (loggedIn) {
                    showFlipUi(activity, itemView, section, rootItem, navFrom, actionTarget)
                }
            }
            return
        }
        // The flip sheet needs the item view's parent to be a View and the activity to support
        // bottom sheets. Otherwise the share activity opens with the primary item's source URL,
        // and nothing happens when that URL is null.
        val parentView = itemView?.parent as? View
        if (activity.canShowBottomSheet() && parentView != null) {
            // A value of 0 means no colour was given, so background_light is used.
            val color = if (backgroundColorRes == 0) activity.getColorCompat(R.color.background_light)
            else activity.getColorCompat(backgroundColorRes)
            // backgroundView falls back to the item view's parent.
            showFlipSheet(activity, itemView!!, section, rootItem, navFrom, backgroundView ?: parentView, color)
        } else {
            val sourceURL = rootItem.primaryItem.sourceURL
            if (sourceURL != null) {
                openShareActivity(activity, sourceURL)
            }
        }
    }

    /**
     * Passes the URL as EXTRA_TEXT and marks "detail" as the screen the user navigated from.
     */
    @JvmStatic
    fun openShareActivity(activity: FlipboardActivity, url: String) {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.putExtra("flipboard.extra.navigating.from", "detail")
        activity.startActivity(intent)
    }

    /**
     * Shows the flip sheet and moves the item view into the space above it.
     */
    private fun showFlipSheet(act: FlipboardActivity, itemView: View, section: Section?, item: FeedItem, navFrom: String, backgroundView: View,
                              backgroundColor: Int) {
        // Without a sourceURL nothing can be flipped, so the only result is an error toast.
        if (item.sourceURL != null) {
            UsageEvents.createTapFlipEvent(section?.getSectionId(), navFrom).submit()
            val flipSheet = ItemZoomSheet(act, section, item, null, navFrom, ItemZoomExpandCallback(act))
            flipSheet.setClickListener(ItemZoomCloseListener(act))
            // The item view's original background is handed to BottomSheetStateListener before a
            // solid backgroundColor replaces it.
            val background = itemView.background
            itemView.background = ColorDrawable(backgroundColor)
            act.bottomSheetLayout.addOnSheetStateChangeListener(BottomSheetStateListener(act, itemView, background))
            // The target box is the top third of contentView minus a margin on each side. With a
            // 1080x1920 content view and a 16 px margin, maxHeight is 640 - 32 = 608 and maxWidth
            // is 1080 - 32 = 1048.
            val margin = act.resources.getDimension(R.dimen.container_margin)
            val thirdHeight = (act.contentView.height / 3).toFloat()
            val doubleMargin = 2 * margin
            val maxHeight = thirdHeight - doubleMargin
            val maxWidth = act.contentView.width - doubleMargin
            // The larger ratio marks the side that overflows more, and only that side is scaled to
            // fit. Items are never enlarged. Example: a 1000x800 item in the 1048x608 box gives
            // ratios 0.95 and 1.32, so height wins and scale = 608 / 800 = 0.76. Integer width
            // divided by a Float gives float division.
            val widthRatio = itemView.width / maxWidth
            val heightRatio = itemView.height / maxHeight
            var scale = 1.0f
            if (widthRatio > heightRatio) {
                if (!(itemView.width < maxWidth)) {
                    scale = maxWidth / itemView.width
                }
            } else if (!(itemView.height < maxHeight)) {
                scale = maxHeight / itemView.height
            }
            // Moves the item's center to the center of the box, whose top-left corner is one
            // margin in from contentView's top-left. With the item centered at (540, 1200):
            // translationX = 524 + 16 - 540 = 0 and translationY = 304 + 16 - 1200 = -880.
            val location = DisplayUtil.getLocationInAncestor(itemView, act.contentView, null)
            val centerX = location[0] + itemView.width / 2.0f
            val centerY = location[1] + itemView.height / 2.0f
            val translationX = maxWidth / 2.0f + margin - centerX
            val translationY = maxHeight / 2.0f + margin - centerY
            val views: List<View>
            // When the item is not contentView itself, the views from
            // DisplayUtil.viewsNotContaining get hardware layers, and setClipChildrenBetween turns
            // clipping off between the item and contentView. When the item is contentView, the
            // list stays empty.
            if (act.contentView !== itemView) {
                views = DisplayUtil.viewsNotContaining(itemView, act.contentView)
                DisplayUtil.setClipChildrenBetween(itemView, act.contentView, false)
            } else {
                views = ArrayList()
            }
            for (view in views) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            act.bottomSheetLayout.setPeekSheetTranslation(0.0f)
            act.bottomSheetLayout.addOnSheetDismissedListener(BottomSheetDismissListener(act, itemView, views))
            // The start colour is the background view's current colour, or 0 (fully transparent)
            // when its background is not a ColorDrawable.
            val backgroundColorDrawable = backgroundView.background as? ColorDrawable
            val startColor = backgroundColorDrawable?.color ?: 0
            // The end colour blends translucent_black_30 with the image's first dominant colour.
            // With no image or no dominant colours, it is plain black.
            val dominantColor = item.availableImage?.dominantColors?.getOrNull(0)
            val endColor = if (dominantColor != null) {
                DisplayUtil.blendColors(act.getColorCompat(R.color.translucent_black_30), dominantColor)
            } else {
                act.getColorCompat(R.color.black)
            }
            // A fresh ColorDrawable at startColor is placed on backgroundView. It is handed to
            // BottomSheetSlideCallback along with the evaluator, both colours, the translation,
            // the scale and the layered views.
            val backgroundDrawable = ColorDrawable(startColor)
            backgroundView.background = backgroundDrawable
            val evaluator = ArgbEvaluator()
            act.bottomSheetLayout.showWithSheetView(flipSheet.view,
                    BottomSheetSlideCallback(itemView, translationX, translationY, scale, views, backgroundDrawable, evaluator, startColor, endColor))
        } else {
            act.toast.showError(act.getString(R.string.flip_error_generic))
        }
    }

    @JvmStatic
    fun flipToMagazine(activity: FlipboardActivity, magazine: Magazine, url: String, caption: String) {
        // Flips url into the magazine with the caption. The compose call runs on IO and is bound
        // to the activity. It is then observed on the main thread behind a cancellable "sending"
        // dialog. Each result shows a toast with the magazine title and raises the user's flip
        // count, and completion returns RESULT_OK and finishes the activity.
        FlipboardManager.instance.flapClient.client
                .compose(caption, magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
                .subscribeOnIo()
                .map { result -> result.result }
                .bindTo(activity)
                .observeOnMain()
                .compose(activity.createLoadingDialog().setMessage(R.string.sending).setCancelable(true).build())
                .doOnNext {
                    activity.toast.showMessage(Format.format(activity.getString(R.string.flipped_into_format), magazine.title))
                    FlipboardManager.instance.user.adjustFlipCount(true)
                }
                .doOnCompleted {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                .doOnError {
                    // Network state is checked when the error arrives, so a failure while offline
                    // gets the offline message and any other failure gets the generic one.
                    val message = activity.getString(if (!FlipboardManager.instance.networkManager.isNetworkAvailable) R.string.flip_error_offline
                    else R.string.flip_error_generic)
                    activity.toast.showError(message)
                }
                .subscribe(EmptySubscriber())
    }

    fun openSourceUrl(activity: FlipboardActivity, item: FeedItem?) {
        // Does nothing when the item or its sourceURL is null. The URL opened is the first entry
        // in item.urls, falling back to sourceURL when that list is null or empty.
        if (item?.sourceURL != null) {
            val url = item.urls?.firstOrNull() ?: item.sourceURL
            // Items whose content service has a signed-in account open inside the app through
            // ShareHelper.openUrl. All other items go to an ACTION_VIEW intent.
            if (item.contentService != null) {
                val account = flipboardManager.user.getAccountForService(item.contentService)
                if (account != null && account.isSignedIn) {
                    ShareHelper.openUrl(activity, url, item.sectionID)
                    return
                }
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // This key is the Browser.EXTRA_APPLICATION_ID extra. Browsers that honour it reuse
            // one window for links carrying the same id.
            intent.putExtra("com.android.browser.application_id", "flipboard")
            activity.startActivity(intent)
        }
    }

    fun readLater(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // Any logged-in service is enough to save. With none, a login dialog is shown, and
        // ReadLaterLoginDialog receives the activity, section and item.
        if (flipboardManager.user.getFirstLoggedInServiceId() != null) {
            saveForLater(section, item, activity)
        } else {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.login_alert_title)
            dialog.setMessageRes(R.string.login_alert_read_later_msg_format)
            dialog.setNegativeTextRes(R.string.cancel_button)
            dialog.setPositiveTextRes(R.string.login_button)
            dialog.setListener(ReadLaterLoginDialog(activity, section, item))
            dialog.show(activity.supportFragmentManager, "read_later")
        }
    }

    fun hideItem(activity: FlipboardActivity, item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Starts MagazineActions.addItemToMagazine with a PromoteCoverCallback carrying navMethod
        // and navFrom. The item is then removed from the local section without waiting for that
        // call to finish.
        MagazineActions.addItemToMagazine(section, item, PromoteCoverCallback(section, navMethod, navFrom))
        section.removeItem(item)
        if (activity is SectionActivity) {
            // Only a SectionActivity gets a refresh, posted to the UI thread through
            // SectionRefreshAction.
            flipboardManager.runOnUiThread(SectionRefreshAction(activity))
        }
    }

    fun removeItemFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        MagazineActions.removeItemFromMagazine(section, item,
                RemoveFromMagazineCallback(section, item, activity))
    }

    /**
     * Offers the service's share action, directly when it is the only one.
     */
    fun shareToService(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        // Collects share options for the item's service as two parallel lists: the titles and
        // their listeners.
        val service = flipboardManager.findService(item.service)
        val titles = ArrayList<String>()
        val listeners = ArrayList<DialogInterface.OnClickListener>()
        val shareAction = ShareItemCallback(item, section, navFrom, service, act)
        val title = service.primaryShareButtonTitle()
        // A service without a primary share title adds no option, so nothing is offered.
        if (title != null) {
            titles.add(title)
            listeners.add(ConfirmItemActionListener(section, item, shareAction))
        }
        // A single option runs at once, with a null dialog and index 0, instead of showing a
        // chooser.
        if (listeners.size == 1) {
            listeners[0].onClick(null, 0)
        } else if (titles.size > 1) {
            val dialog = OptionDialogFragment()
            dialog.setCharItems(titles.toTypedArray<CharSequence>())
            dialog.setListener(DialogListClickHandler(listeners))
            dialog.show(act.supportFragmentManager, "choose")
        }
    }

    /**
     * Asks the user to log in to cService. After ServiceLoginActivity returns RESULT_OK, the
     * observer learns whether an account for the service now exists. Other result codes never
     * reach the observer. Request code 0 is used.
     */
    @JvmStatic
    fun promptServiceLogin(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) {
        val dialog = OptionDialogFragment()
        dialog.setTitleRes(R.string.login_alert_title)
        dialog.setMessage(Format.format(activity.getString(R.string.login_alert_generic_action_msg), cService.getName()))
        dialog.setNegativeTextRes(R.string.cancel_button)
        dialog.setPositiveTextRes(R.string.ok_button)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                val intent = Intent(activity, ServiceLoginActivity::class.java)
                intent.putExtra("service", cService.id)
                intent.putExtra("viewSectionAfterSuccess", false)
                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                activity.startActivityForCallback(intent, 0) { requestCode, resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        val account = flipboardManager.user.getAccountForService(cService.id)
                        loginObserver.onLoginResult(account != null, cService)
                    }
                }
            }
        })
        dialog.showInActivity(activity, "login")
    }

    /**
     * Saves through the first logged-in service. Nothing happens without such a service or without
     * a sourceURL. Both Flap callbacks run their toasts and the usage event through
     * flipboardManager.post rather than inline.
     */
    @JvmStatic
    fun saveForLater(section: Section, feedItem: FeedItem, activity: FlipboardActivity) {
        val serviceId = FlipboardManager.instance.user.getFirstLoggedInServiceId()
        if (serviceId != null && feedItem.sourceURL != null) {
            val service = flipboardManager.findService(serviceId.toString())
            val serviceName = service.getName()
            flipboardManager.flap.saveItem(FlipboardManager.instance.user, serviceId, section, feedItem, object : Flap.Callback<Map<String, Any>> {
                override fun onSuccess(obj: Map<String, Any>) {
                    flipboardManager.post(Runnable {
                        // The usage event records the item id, section id, URL, partner id and
                        // item type, with the service id stored as the event type.
                        UsageEvent.create(UsageEvent.EventAction.read_later, UsageEvent.EventCategory.general)
                                .set(UsageEvent.CommonEventData.item_id, feedItem.id)
                                .set(UsageEvent.CommonEventData.section_id, feedItem.sectionID)
                                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                                .set(UsageEvent.CommonEventData.item_partner_id, feedItem.partnerID)
                                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                                .set(UsageEvent.CommonEventData.type, service.id)
                                .submit()

                        val s = Format.format(activity.getString(R.string.saved_to_read_later_service_format), serviceName)
                        activity.toast.show(Toast.LENGTH_SHORT, s)
                    })
                }

                override fun onError(msg: String) {
                    log.warn("failed to save item to %s [%s]: %s", serviceId, feedItem.sourceURL, msg)
                    flipboardManager.post(Runnable {
                        val s = Format.format(activity.getString(R.string.read_later_error_title_format), serviceName)
                        activity.toast.show(Toast.LENGTH_SHORT, s)
                    })

                }
            })
        }
    }

    /**
     * Unblocks the section's author if blocked; otherwise asks for confirmation and then blocks them.
     */
    fun blockSection(section: Section, activity: FlipboardActivity) {
        // An observable is built for either direction. An unblock is subscribed at once, while a
        // block waits for confirmation in the dialog below. getUserId()!! requires the section to
        // have a user id.
        val observable = if (section.isBlockingAuthor) {
            val network = FlipboardManager.instance.flapClient.client
            network.unblock(listOf(section.getUserId()!!), "flipboard")
        } else {
            val network = FlipboardManager.instance.flapClient.client
            network.block(listOf(section.getUserId()!!), "flipboard")
        }
        // Runs on IO and is bound to the activity, with results delivered on the main thread.
        // Completion runs ToggleSectionAction(section), and errors go to SocialErrorHandler.
        val observed = observable.subscribeOn(Schedulers.io())
        val bound = observed.bindTo(activity)
        val subscriber = bound.observeOn(AndroidSchedulers.mainThread()).doOnCompleted(ToggleSectionAction(section)).doOnError(SocialErrorHandler(activity))
        if (section.isBlockingAuthor) {
            subscriber.subscribe(EmptySubscriber())
        } else {
            val dialog = OptionDialogFragment()
            dialog.setTitle(activity.getString(R.string.block_user_alert_title, section.getAuthorName()))
            dialog.setMessage(activity.resources.getString(R.string.block_user_alert_message))
            dialog.setNegativeTextRes(R.string.block_user_cancel_button)
            dialog.setPositiveTextRes(R.string.block_user_confirm_button)
            // SubscribeOnConfirmDialog receives the prepared observable together with the activity
            // and section.
            dialog.setListener(SubscribeOnConfirmDialog(activity, section, subscriber))
            dialog.showInActivity(activity, "block")
        }
    }

    /**
     * Shows a confirmation naming the profile. RemoveSectionLinkDialog receives the activity and
     * the profile's section link.
     */
    fun muteProfile(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        val dialog = OptionDialogFragment()
        dialog.setTitleRes(R.string.show_less_mute_user)
        dialog.setMessage(Format.format(activity.resources.getString(R.string.confirm_mute_user_optional_msg_format), profileSectionLink.title))
        dialog.setNegativeTextRes(R.string.cancel_button)
        dialog.setPositiveTextRes(R.string.hide_confirm_button)
        dialog.setListener(RemoveSectionLinkDialog(activity, profileSectionLink))
        dialog.showInActivity(activity, "mute_profile")
    }

    /**
     * Called by promptServiceLogin only after a RESULT_OK login. loggedIn is true only when an
     * account for the service can be found afterwards.
     */
    interface LoginObserver {
        fun onLoginResult(loggedIn: Boolean, service: ConfigService)
    }


    /**
     * Confirmation dialogs and requests for flagging items and reporting users.
     */
    object ReportActions {

        /**
         * Asks for confirmation before flagging. FlagItemDialog receives hideAfterFlag, the item,
         * section and type, and the optional click listeners.
         */
        fun confirmFlagItem(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, hideAfterFlag: Boolean,
                            positiveListener: View.OnClickListener?, negativeListener: View.OnClickListener?) {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.flag_inappropriate_confirm_title)
            dialog.setMessageRes(R.string.flag_inappropriate_confirm_message)
            dialog.setNegativeTextRes(R.string.cancel_button)
            dialog.setPositiveTextRes(R.string.flag_inappropriate)
            dialog.setListener(FlagItemDialog(hideAfterFlag, item, section, type, positiveListener, negativeListener))
            dialog.show(activity.supportFragmentManager, "flag")
        }

        fun confirmReportUser(activity: FlipboardActivity, userId: String, authorUsername: String?, section: Section) {
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.are_you_sure)
            dialog.setMessage(activity.resources.getString(R.string.report_author_alert_message))
            dialog.setNegativeTextRes(R.string.cancel_button)
            dialog.setPositiveTextRes(R.string.flag_inappropriate)
            dialog.setListener(object : DialogListenerAdapter() {
                // A positive click flags and mutes the author. Cancel does nothing.
                override fun onPositiveClick(dialog: DialogFragment) {
                    flagAuthor(userId, section, activity, authorUsername)
                }
            })
            dialog.show(activity.supportFragmentManager, "report_user_confirmation_dialog")
        }

        /**
         * Sends the flag request on IO and, without waiting for it, mutes the author locally, so
         * the mute stays even if the request fails. Each result passes through
         * ReportResultChecker. Completion runs MarkInappropriateAction(activity), and errors go to
         * SocialErrorHandler.
         */
        internal fun flagAuthor(authorID: String, section: Section, activity: FlipboardActivity, authorUsername: String?) {
            FlipboardManager.instance.flapClient.client.flagUser(authorID, section.getRemoteId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ReportResultChecker)
                    .doOnCompleted(MarkInappropriateAction(activity))
                    .doOnError(SocialErrorHandler(activity))
                    .subscribe(LoggingSubscriber())

            val author = UserState.MutedAuthor()
            author.authorID = authorID

            // With no username, the section's display title is used as the muted author's
            // username.
            author.authorUsername = authorUsername ?: section.getDisplayTitle()
            author.serviceName = "flipboard"
            FlipboardManager.instance.user.muteAuthors(listOf(author))
        }

    }

    /**
     * Asks for confirmation before flagging a comment. CommentaryActionDialog receives the
     * comment, section, item, view and callback.
     */
    fun flagComment(comment: Commentary, section: Section, item: FeedItem, supportFragmentManager: FragmentManager, onFlagCommentListener: ActionCallback, view: View) {
        val dialog = OptionDialogFragment()
        dialog.setTitleRes(R.string.are_you_sure)
        dialog.setMessageRes(R.string.report_author_alert_message)
        dialog.setNegativeTextRes(R.string.cancel_button)
        dialog.setPositiveTextRes(R.string.flag_inappropriate)
        dialog.setListener(CommentaryActionDialog(comment, section, item, view, onFlagCommentListener))
        dialog.show(supportFragmentManager, "flag_comment")
    }

    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        // Sends the comment flag with the reason "reportComment" on IO, bound until the view is
        // destroyed. The author is muted locally at once, whatever the request's outcome.
        FlipboardManager.instance.flapClient.flagComment2(section, item, comment.id, "reportComment")
                .subscribeOn(Schedulers.io())
                .compose(LifecycleBindings.bindUntilViewDestroy(view))
                .subscribe(LoggingSubscriber())

        muteCommentAuthor(comment)
    }

    /**
     * Copies the author's identity from the comment as is, including a null userid or service.
     */
    private fun muteCommentAuthor(commentary: Commentary) {
        val author = UserState.MutedAuthor()
        author.authorUsername = commentary.authorUsername
        author.authorDisplayName = commentary.authorDisplayName
        author.authorID = commentary.userid
        author.serviceName = commentary.service

        FlipboardManager.instance.user.muteAuthors(Arrays.asList(author))
    }

    /**
     * Sends the vote enum's name as the vote value on IO. Results are only logged, and no local
     * state changes.
     */
    fun voteComment(comment: Commentary, vote: Commentary.CommentVote) {
        FlipboardManager.instance.flapClient.client.voteComment(comment.id, vote.name)
                .subscribeOn(Schedulers.io())
                .subscribe(LoggingSubscriber())
    }

}
