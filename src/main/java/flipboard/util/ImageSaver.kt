/*
 * Saves a feed item's largest image into the public Downloads folder, registers it with the media
 * store and shows a notification that opens or shares it. requestPermissionAndSave gates
 * saveImageToGallery on the storage permission. saveImageToGallery logs a usage event, shows a
 * progress dialog tagged "saving_image" and chains an Rx pipeline. In it, ImageDownloadFunction
 * writes the response body to a file, then ShowNotificationAction and OnImageSavedAction run on
 * the main thread, or OnSaveFailedAction runs on error. The success and failure steps find the
 * progress dialog again by its tag, and the failure dialog's retry runs saveImageToGallery again
 * from the top.
 */
package flipboard.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.dialog.ConfigurableDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.FeedItem
import flipboard.notifications.FlipboardNotification
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.getColor
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.getDisplayStyle
import okhttp3.HttpUrl
import okio.Okio
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import java.io.File
import java.io.IOException

/**
 * Download and saved images to storage.
 */
object ImageSaver {
    val logger = Log.getLog("imageSave")

    /**
     * Checks if we have permission to store an image, and if so saves it to
     * storage, prompting for permission if needed.
     */
    @JvmStatic
    fun requestPermissionAndSave(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Each emitted value picks the path. A grant saves at once; a denial shows a snackbar
        // whose action opens this app's system settings page, where the permission can be turned
        // on.
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : EmptySubscriber<Boolean>() {
                    @SuppressLint("MissingPermission")
                    override fun onNext(granted: Boolean) {
                        if (granted) {
                            saveImageToGallery(act, feedItem, section)
                        } else {
                            val snackbar = Snackbar.make(act.getRootView(), R.string.save_image_permission_required, Snackbar.LENGTH_INDEFINITE)
                            snackbar.setAction(R.string.settings_button) { v: View? ->
                                // Open the app settings page.
                                val intent = Intent()
                                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val uri = Uri.fromParts("package", act.packageName, null)
                                intent.data = uri
                                act.startActivity(intent)
                            }
                            // Overrides the indefinite length passed to make, so the snackbar
                            // hides after 8 seconds.
                            snackbar.setDuration(8000)
                            snackbar.show()
                        }
                    }
                })
    }

    @SuppressLint("MissingPermission")
    fun saveImageToGallery(act: FlipboardActivity,
                           feedItem: FeedItem, section: Section?) {
        // An item that fails the check is reported, and nothing is saved or shown.
        if (!PhotoSaveChecker.canSavePhoto(feedItem)) {
            CrashReporter.reportException(IllegalStateException("Trying to save invalid image"))
            return
        }

        val event = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        // The section id is added only when a section is given; the item fields are always set.
        if (section != null) {
           event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        event
                .set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, feedItem.getDisplayStyle())
                .submit()

        // The !! throws if the item has no largest URL.
        val imageUrl = feedItem.largestUrl!!
        // The dialog is shown only while the activity is resumed. If it isn't, the later lookups
        // by tag find nothing and skip dismissing.
        showSavingProgress(act)
        // map comes before observeOn, so the file write runs on whatever thread the download emits
        // on. Only the notification, toast and dialogs move to the main thread. doOnError runs
        // before the error reaches the subscriber.
        ImageLoader.newRequestBuilder(act)
                .load(imageUrl)
                .download()
                .map(ImageDownloadFunction(imageUrl, feedItem))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ShowNotificationAction(act))
                .doOnNext(OnImageSavedAction(act))
                .doOnError(OnSaveFailedAction(act, feedItem, section))
                .subscribe(EmptySubscriber<File>())
    }

    private fun showSavingProgress(act: FlipboardActivity) {
        if (act.isResumed()) {
            val dialog = ConfigurableDialogFragment()
            dialog.setMessageRes(R.string.save_image_loading)
            dialog.setLoading(true)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show(act.supportFragmentManager, "saving_image")
        }
    }

    /**
     * Downloads an image to storage when onNext gets called.
     */
    private class ImageDownloadFunction(private val url: String, private val feedItem: FeedItem)
        : Func1<okhttp3.ResponseBody, File> {

        /**
         * Any exception thrown here becomes an Rx error and reaches OnSaveFailedAction.
         */
        override fun call(body: okhttp3.ResponseBody): File? {
            return downloadAndSave(body)
        }

        private fun downloadAndSave(body: okhttp3.ResponseBody): File? {
            return try {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()

                // The file name is the last path segment of the decoded URL; File(...).name keeps
                // only the part after any separator.
                val decodedUrl = Uri.decode(url)
                val okHttpUrl = HttpUrl.parse(decodedUrl) ?: throw RuntimeException("Url to download was invalid: " + url)
                val filename = File(okHttpUrl.pathSegments().get(okHttpUrl.pathSize() - 1)).name
                var file = File(dir, filename)
                // An existing name gets the current epoch milliseconds inserted before its first
                // dot: "photo.jpg" becomes "photo-<millis>.jpg" and "a.b.jpg" becomes
                // "a-<millis>.b.jpg". A name with no dot, or whose only dot is at index 0, gets
                // the stamp appended instead.
                if (file.exists()) {
                    val i = filename.indexOf('.')
                    val tryFileName = if (i > 0) {
                        filename.substring(0, i) + "-" + System.currentTimeMillis() + filename.substring(i)
                    } else {
                        filename + "-" + System.currentTimeMillis()
                    }
                    file = File(dir, tryFileName)
                }
                file.createNewFile()

                // use closes the sink even when readAll throws.
                Okio.sink(file).use({ sink -> body.source().readAll(sink) })
                // Register the new file with the media store.
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.TITLE, SectionCoverUtils.getCoverTitle(feedItem))
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, SectionCoverUtils.getCoverTitle(feedItem))
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, feedItem.description)
                values.put(MediaStore.MediaColumns.MIME_TYPE, "${body.contentType()}")

                val parent = file.parentFile
                // The bucket id and name come from the lower-cased parent folder path and name, so
                // the media store entry is listed under that folder's bucket.
                val bucketId = parent.absolutePath.toLowerCase().hashCode()
                val bucketName = parent.name.toLowerCase()
                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId)
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName)
                values.put(MediaStore.MediaColumns.SIZE, file.length())
                // DATA holds the absolute file path, and SIZE holds the file length measured after
                // the body was written.
                values.put(MediaStore.MediaColumns.DATA, file.absolutePath)

                FlipboardManager.instance.appContext.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                logger.info("Image saved to %s", file.absoluteFile)

                file
            } catch (e: IOException) {
                Log.MAIN.warnThrowable(e)
                throw RuntimeException(e)
            } finally {
                // The body is closed on every path, success or failure; a failure to close is only
                // logged.
                try {
                    body.close()
                } catch (e: Exception) {
                    Log.MAIN.warnThrowable(e)
                }

            }
        }
    }

    /**
     * Shows a notification that allows user to view and share the saved image.
     */
    private class ShowNotificationAction(private val act: FlipboardActivity) : Action1<File> {
        override fun call(file: File) {
            showSaveNotification(file)
        }

        private fun showSaveNotification(file: File) {
            // Uses notification id 5 and the "general_flipboard" channel, the same channel the
            // builder below is given.
            val notification = SaveImageNotification(5)
            notification.setFile(file)
            notification.show(act, "general_flipboard")
        }
    }

    /** Dismisses "saving" dialog when done saving  */
    private class OnImageSavedAction(private val act: FlipboardActivity) : Action1<File> {

        override fun call(file: File) {
            onImageSaved(file)
        }

        private fun onImageSaved(file: File) {
            // The progress dialog is dismissed only when the activity is resumed, but the success
            // toast shows either way.
            if (act.isResumed()) {
                val dialog = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                dialog?.dismiss()

            }
            act.toast.show(act.getString(R.string.save_image_success))
        }
    }

    /** Show "save failed" with retry button  */
    private class OnSaveFailedAction(private val act: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : Action1<Throwable?> {

        override fun call(e: Throwable?) {
            showRetryDialog(e)
        }

        private fun showRetryDialog(e: Throwable?) {
            // When the activity is not resumed, the failure is dropped, with no dialog and no
            // retry.
            if (act.isResumed()) {
                val dialog = act.supportFragmentManager.findFragmentByTag("saving_image") as BaseDialogFragment?
                dialog?.dismiss()

                val retry = OptionDialogFragment()
                retry.setTitleRes(R.string.save_image_failed)
                retry.setCanceledOnTouchOutside(false)
                retry.setPositiveTextRes(R.string.retry_button)
                retry.setNegativeTextRes(R.string.cancel_button)
                retry.setListener(object : DialogListenerAdapter() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        // Retry reruns the whole save, including the usage event and the progress
                        // dialog.
                        saveImageToGallery(act, feedItem, section)
                    }
                })
                retry.show(act.supportFragmentManager, "save_failed")
            }
        }
    }

    /**
     * Notification that opens the saved image and offers a share action.
     */
    class SaveImageNotification(notificationId: Int) : FlipboardNotification(notificationId) {

        private var file: File? = null

        fun setFile(file: File?) {
            this.file = file
        }

        override fun createNotification(context: Context, channelId: String): Observable<Notification> {

            // The local copy lets the smart cast to non-null hold for the rest of the block. With
            // no file, the Observable emits null.
            val file = file
            if (file != null) {
                // FileProvider turns the file into a content URI under the authority from
                // resources, and the view intent grants read access to it.
                val shareUri = FileProvider.getUriForFile(context, context.resources.getString(R.string.share_file_provider_authorities), file)
                val viewIntent = Intent(Intent.ACTION_VIEW)
                viewIntent.setDataAndType(shareUri, "image/*")
                // Let the viewer read the shared file
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val viewPending = PendingIntent.getActivity(context, 0, viewIntent, 0)

                val actionIntent = Intent(Intent.ACTION_SEND)
                actionIntent.type = "image/*"
                actionIntent.putExtra(Intent.EXTRA_STREAM, shareUri)

                // Both PendingIntents use request code 0 but differ in action, so the system keeps
                // them as separate intents instead of reusing one.
                val actionPending = PendingIntent.getActivity(context, 0, actionIntent, 0)
                val image = BitmapFactory.decodeFile(file.absolutePath)
                val builder = NotificationCompat.Builder(context, "general_flipboard")
                        .setContentIntent(viewPending)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.save_image_success))
                        .addAction(R.drawable.material_share_white_24dp, context.getString(R.string.share_button), actionPending)
                        .setSmallIcon(R.drawable.flipboard_status_bar)
                        .setColor(getColor(context, R.color.brand_red))
                // The large icon is a square center crop of the image, and the expanded view shows
                // the full image.
                builder.setStyle(NotificationCompat.BigPictureStyle().bigLargeIcon(centerCropBitmap(image)).bigPicture(image) as NotificationCompat.Style?)
                return Observable.just(builder.build())
            }
            return Observable.just<Notification>(null)
        }
    }

    /**
     * Takes the largest centered square and scales it down to at most 512 px. A 1200x800 bitmap
     * gives newSize 800 and xOffset 200, and since 800 > 512 the scale is 0.64, producing 512x512.
     * At 512 or less the matrix stays null, and the crop keeps its size.
     */
    private fun centerCropBitmap(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        var xOffset = 0
        var yOffset = 0
        val newSize: Int
        if (width > height) {
            newSize = height
            xOffset = (width - height) / 2
        } else {
            yOffset = (height - width) / 2
            newSize = width
        }
        val maxSize = 512f
        var m: Matrix? = null
        if (newSize > maxSize) {
            val scale = maxSize / newSize
            m = Matrix()
            m.setScale(scale, scale)
        }
        val cp = Bitmap.createBitmap(bitmap, xOffset, yOffset, newSize, newSize, m, true)
        return cp
    }
}
