package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.resources.R
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import flipboard.util.Log

/**
 * Lets the user pick a new avatar by tapping [imageView]: the picked image is shown there and
 * uploaded, and [avatarUrl] then holds the uploaded image's address. Until a pick, it holds the
 * account's current avatar, if any. [onAvatarChanged] runs whenever [avatarUrl] changes.
 */
class AvatarChooser @JvmOverloads constructor(
        private val activity: FlipboardActivity,
        private val imageView: ImageView,
        private val onAvatarChanged: () -> Unit = {}
) {
    // Read once, when the chooser is made. It is null when there is no "flipboard" account or it
    // has no image; the placeholder then shows.
    var avatarUrl: String? = FlipboardManager.instance.user.getAccountForService("flipboard")?.profileImageUrl
        private set

    private var selectedImage: Uri? = null

    init {
        ImageLoader.with(activity).circleCrop().placeholder(R.drawable.avatar_default).load(avatarUrl).into(imageView)
        imageView.setOnClickListener { pickImage() }
    }

    /**
     * The picked image (a content or file address), or null while none was picked.
     */
    fun selectedImagePath(): String? = selectedImage?.toString()

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForCallback(Intent.createChooser(intent, null), REQUEST_PICK_IMAGE,
                BaseActivity.ActivityResultListener { _, resultCode, data ->
                    val uri = data?.data
                    // A cancelled pick, or one with no address, changes nothing.
                    if (resultCode == Activity.RESULT_OK && uri != null) {
                        onImagePicked(uri)
                    }
                })
    }

    private fun onImagePicked(uri: Uri) {
        // Set before reading and uploading, so selectedImagePath reports the pick even when the
        // upload fails. avatarUrl keeps its old value until an upload succeeds.
        selectedImage = uri
        ImageLoader.with(activity).circleCrop().placeholder(R.drawable.avatar_default).load(uri).into(imageView)
        val resolver = activity.contentResolver
        val bytes = try {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            log.warn("could not read picked avatar %s: %s", uri, e)
            null
        } ?: return
        // Sent as image/jpeg when the resolver cannot tell the type.
        val mimeType = resolver.getType(uri) ?: "image/jpeg"
        FlipboardManager.instance.uploadImage(bytes, mimeType, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(response: Map<String, Any>) {
                // A response without a string "result" leaves avatarUrl unchanged.
                val url = response["result"] as? String ?: return
                // The field and the listener are only touched on the UI thread.
                FlipboardManager.instance.runOnUiThread {
                    avatarUrl = url
                    onAvatarChanged()
                }
            }

            override fun onError(errorMessage: String?) {
                log.warn("avatar upload failed: %s", errorMessage)
            }
        })
    }

    companion object {
        private const val REQUEST_PICK_IMAGE = 7101
        private val log = Log.getLog("avatar chooser")
    }
}
