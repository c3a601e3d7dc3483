/*
 * Shows one image full screen over a coloured background, and a tap anywhere closes it. The image
 * address is resolved against the article's address when one is given. When a start rectangle is
 * passed, the view is shrunk onto that rectangle after layout and animated back to full size.
 * finish() drops the window animation so the popup closes at once, and a missing image address
 * ends the activity straight away.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.util.ImageLoader
import java.net.URL

/**
 * Shows an image of an article over the page, grown from where it sat in the page; a tap closes it.
 */
class ImagePopupActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interactionEnabled = false
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        if (imageUrl == null) {
            finish()
            return
        }
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        val root = FrameLayout(this)
        // Without the extra the colour is 0, fully transparent.
        root.setBackgroundColor(intent.getIntExtra(EXTRA_BACKGROUND_COLOR, 0))
        root.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.setOnClickListener { finish() }
        setContentView(root)
        // An address taken from the article's page may be relative to the article.
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        // A relative image path is joined to the source page's folder, and an absolute one is kept
        // as it is. If either address fails to parse, the image address is used unchanged.
        val url = if (sourceUrl == null) imageUrl else runCatching { URL(URL(sourceUrl), imageUrl).toString() }.getOrDefault(imageUrl)
        ImageLoader.with(this).load(url).into(imageView)

        // The image grows out of the rectangle it had in the page.
        intent.getParcelableExtra<Rect>(EXTRA_START_RECT)?.let { start ->
            root.post {
                // Skips the animation when a zero size would make the scale zero or divide by
                // zero.
                if (root.width > 0 && root.height > 0 && start.width() > 0 && start.height() > 0) {
                    // With the pivot at the top-left, scaling and then translating puts the
                    // image's corner on the rectangle's corner. For a 1080x1920 root and a 540x480
                    // rectangle at (100, 200), the scales are 0.5 and 0.25, and the view covers
                    // 100–640 by 200–680.
                    imageView.pivotX = 0f
                    imageView.pivotY = 0f
                    imageView.scaleX = start.width().toFloat() / root.width
                    imageView.scaleY = start.height().toFloat() / root.height
                    imageView.translationX = start.left.toFloat()
                    imageView.translationY = start.top.toFloat()
                    imageView.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).start()
                }
            }
        }
    }

    override fun finish() {
        useDefaultTransition = false
        super.finish()
        // Overriding with 0, 0 right after finishing removes the exit animation.
        overridePendingTransition(0, 0)
    }

    override fun getScreenName(): String = "image_popup"

    companion object {
        private const val EXTRA_IMAGE_URL = "extra_image_url"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_START_RECT = "extra_start_rect"
        private const val EXTRA_BACKGROUND_COLOR = "extra_background_color"

        @JvmStatic
        fun createIntent(context: Context, imageUrl: String?, sourceUrl: String?, startRect: Rect, backgroundColor: Int): Intent {
            return Intent(context, ImagePopupActivity::class.java).apply {
                putExtra(EXTRA_IMAGE_URL, imageUrl)
                putExtra(EXTRA_SOURCE_URL, sourceUrl)
                putExtra(EXTRA_START_RECT, startRect)
                putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor)
            }
        }
    }
}
