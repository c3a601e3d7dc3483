package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.usage.UsageEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Helpers around sharing and the item chrome: icons, snackbars, text direction, the user agent,
 * opening articles and preparing share images.
 */
object ShareHelper {

    /** Warns (see [DisplayUtil.checkMainThread]) when called off the main thread. */
    @JvmStatic
    fun assertUiThread(where: String) {
        DisplayUtil.checkMainThread(where)
    }

    // ---- icons ----

    @JvmStatic
    fun getSocialLikeIcon(service: ConfigService?): Int = R.drawable.ic_like_tall_filled

    @JvmStatic
    fun getLikeIcon(service: ConfigService?, liked: Boolean): Int = if (liked) R.drawable.ic_like_tall_filled else R.drawable.ic_like_tall

    @JvmStatic
    fun getSocialCommentIcon(service: ConfigService?): Int = R.drawable.ic_comment_badge

    @JvmStatic
    fun getActionBarCommentIcon(service: ConfigService?): Int = R.drawable.ic_comment_badge

    @JvmStatic
    fun getSocialShareIcon(service: ConfigService?): Int = R.drawable.ic_share

    @JvmStatic
    fun getShareIcon(service: ConfigService?): Int = R.drawable.material_share_white_24dp

    @JvmStatic
    val socialFlipIcon: Int
        get() = R.drawable.ic_badge_add

    /**
     * Colors the icon for a light (not inverted) or dark (inverted) background and sets whether
     * it is toggled on, which shows it in the brand color.
     */
    @JvmStatic
    fun setChameleonToggle(view: FLChameleonImageView, inverted: Boolean, toggled: Boolean) {
        val context = view.context
        val defaultColor = context.getColorCompat(if (inverted) R.color.white else R.color.gray_medium)
        view.setDefaultAndCheckedColors(defaultColor, context.getColorCompat(R.color.brand_red))
        view.setChecked(toggled)
    }

    // ---- text direction ----

    /** [View.LAYOUT_DIRECTION_RTL] for right-to-left languages, else [View.LAYOUT_DIRECTION_LTR]. */
    @JvmStatic
    fun getTextDirection(language: String?): Int {
        if (language.isNullOrEmpty()) {
            return View.LAYOUT_DIRECTION_LTR
        }
        return TextUtils.getLayoutDirectionFromLocale(Locale(language))
    }

    /** Whether the device language is written right to left. */
    @JvmStatic
    fun isRtlLayoutActive(): Boolean =
            TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun isRtlLayoutActiveForCompose(): Boolean = isRtlLayoutActive()

    // ---- user agent and web session ----

    /** The given user agent followed by this app's name and version. */
    @JvmStatic
    fun getUserAgent(userAgent: String?): String {
        val context = FlipboardManager.instance.appContext
        val name = context.applicationInfo.loadLabel(context.packageManager).toString().replace(" ", "")
        val version = DisplayUtil.getUserAgentInfo(context).second
        val suffix = if (version != null) "$name/$version" else name
        return if (userAgent.isNullOrEmpty()) suffix else "$userAgent $suffix"
    }

    /** Removes the cookies and web storage of the app's web views. */
    @JvmStatic
    fun clearWebSession() {
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
    }

    // ---- snackbars ----

    @JvmStatic
    fun showSnackbar(view: View, activity: Context?, resId: Int, duration: Int) {
        Snackbar.make(view, resId, duration).show()
    }

    /** Shows the message; a non-null listener is offered as an OK action. */
    @JvmStatic
    fun showSnackbarWithCallback(view: View, activity: Context?, resId: Int, callback: View.OnClickListener?) {
        val snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG)
        if (callback != null) {
            snackbar.setAction(android.R.string.ok, callback)
        }
        snackbar.show()
    }

    @JvmStatic
    fun showSnackbarAction(view: View, activity: Context?, resId: Int, actionResId: Int, listener: View.OnClickListener) {
        Snackbar.make(view, resId, Snackbar.LENGTH_LONG).setAction(actionResId, listener).show()
    }

    // ---- opening articles ----

    /** Opens the URL in the article detail screen. */
    @JvmStatic
    fun openArticleDetail(context: Context, url: String?, sectionId: String?) {
        context.startActivity(NavigationHelper.createDetailIntent(context, null, sectionId, false, null).putExtra("detail_open_url", url))
    }

    /** Opens the URL in the article detail screen, for a result. */
    @JvmStatic
    fun openArticleDetailForResult(activity: Activity, url: String?, fromAd: Boolean) {
        activity.startActivityForResult(NavigationHelper.createDetailIntent(activity, null, null, fromAd, null).putExtra("detail_open_url", url), REQUEST_ARTICLE_DETAIL)
    }

    @JvmStatic
    fun openUrl(activity: FlipboardActivity, url: String?, sectionId: String?) {
        openArticleDetail(activity, url, sectionId)
    }

    private const val REQUEST_ARTICLE_DETAIL = 7301

    // ---- accounts and users ----

    /**
     * Tells a companion app on the device which user is signed in (the same extras that
     * SstreamBroadcastReceiver reads).
     */
    @JvmStatic
    fun broadcastUserSync(user: User, tuuid: String?, serviceName: String?, syncCategories: Boolean) {
        val context = FlipboardManager.instance.appContext
        val intent = Intent(context.packageName + ".USER_SYNC")
                .putExtra("uid", user.uid)
                .putExtra("tuuid", tuuid)
                .putExtra("logged_in_to_service", serviceName)
                .putExtra("sync_categories", syncCategories)
        // Only apps that hold the signature permission (the companion app) receive it.
        context.sendBroadcast(intent, context.packageName + ".permission.USER_SYNC")
    }

    /** Reports that an account the screen needs is not there. */
    @JvmStatic
    fun handleMissingAccount(activity: Activity?, section: Section?, service: String, finished: Boolean) {
        CrashReporter.reportException(IllegalStateException("Missing $service account"),
                "section: " + section?.remoteId + ", screen finished: " + finished)
    }

    /**
     * The magazine that the item stands in: the section's own magazine, else the one the item was
     * flipped into; null when neither is known.
     */
    @JvmStatic
    fun getMagazineTarget2(section: Section, item: FeedItem): String? = section.meta.magazineTarget ?: item.magazineTarget

    /** Whether the user wants a warning before a composed flip is cleared (on unless turned off). */
    @JvmStatic
    fun shouldShowComposeClearWarning(): Boolean =
            FlipboardManager.instance.preferences.getBoolean("compose_clear_warning", true)

    /** Logs that a magazine was created. */
    @JvmStatic
    fun logMagazineEvent(magazine: Magazine, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.success, 1)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    // ---- share images ----

    /**
     * Reads the image at the path (a file path or a content URI), shrinks it as JPEG until it is
     * no more than maxBytes, and returns it Base64 encoded.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun prepareShareImage(activity: Activity, path: String, maxBytes: Int): String {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        open(activity, path).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("Not an image: $path")
        }
        var sampleSize = 1
        while (true) {
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            val bitmap = open(activity, path).use { BitmapFactory.decodeStream(it, null, options) }
                    ?: throw IOException("Cannot decode $path")
            var quality = 90
            while (quality >= 50) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= maxBytes) {
                    bitmap.recycle()
                    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                }
                quality -= 20
            }
            bitmap.recycle()
            if (bounds.outWidth / sampleSize <= 1 && bounds.outHeight / sampleSize <= 1) {
                throw IOException("Cannot shrink $path below $maxBytes bytes")
            }
            sampleSize *= 2
        }
    }

    private fun open(context: Context, path: String): InputStream {
        val uri = Uri.parse(path)
        return if (uri.scheme == null || uri.scheme == "file") {
            File(uri.path ?: path).inputStream()
        } else {
            context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $path")
        }
    }

    @JvmStatic
    fun saveBitmapToFile(bitmap: Bitmap?, file: File) {
        if (bitmap != null) {
            flipboard.util.saveBitmapToFile(bitmap, file)
        }
    }
}

/** Writes the bitmap to the file as JPEG; failures are logged. */
fun saveBitmapToFile(bitmap: Bitmap, file: File) {
    try {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    } catch (e: IOException) {
        Log.MAIN.warnThrowable(e)
    }
}

fun showSnackbar(view: View, context: Context?, resId: Int, duration: Int) {
    ShareHelper.showSnackbar(view, context, resId, duration)
}

fun showSnackbarText(view: View, context: Context?, text: String, duration: Int) {
    Snackbar.make(view, text, duration).show()
}

/** Warns when called off the main thread. */
fun assertUiThread(where: String) {
    ShareHelper.assertUiThread(where)
}

/** Reports the throwable with the message. */
fun logToServer(throwable: Throwable, message: String?) {
    CrashReporter.reportException(throwable, message)
}
