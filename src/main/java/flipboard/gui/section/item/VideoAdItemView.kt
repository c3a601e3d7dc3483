package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityBinder
import flipboard.util.ImageLoader
import flipboard.util.VideoLauncher

/**
 * A promoted video in the feed: the ad's picture with a play mark; a tap plays the video.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), FeedItemView {

    private val mediaView = FLMediaView(context)
    private val playIconView = ImageView(context)
    private var section: Section? = null
    private var item: FeedItem? = null

    init {
        // Added first, so the play mark is drawn over the picture.
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        playIconView.setImageResource(android.R.drawable.ic_media_play)
        addView(playIconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { playVideo() }
    }

    /**
     * Same as bindItem, under the name the detail screen uses.
     */
    fun setItem(section: Section?, item: FeedItem) = bindItem(section, item)

    override fun bindItem(section: Section?, item: FeedItem?) {
        this.section = section
        this.item = item
        tag = item
        val image = item?.availableImage
        if (image != null) {
            ImageLoader.with(context).loadImage(image).into(mediaView)
        }
    }

    /**
     * A video that shares its page with other items drops its black backdrop to blend in.
     */
    fun setBlend(blend: Boolean) {
        setBackgroundColor(if (blend) Color.TRANSPARENT else Color.BLACK)
    }

    private fun playVideo() {
        // A tap before bindItem, or after binding null, does nothing.
        val item = item ?: return
        // With no section, no remote id is passed.
        VideoLauncher.launchVideoItem(ActivityBinder.findActivity(this), section?.remoteId, item.id, item, null, "layout", true)
    }

    /**
     * Left empty, so any listener passed in is dropped.
     */
    override fun setActionClickListener(actionIndex: Int, clickListener: View.OnClickListener?) {
        // no actions on a video ad
    }

    /**
     * No offset is ever taken; always false.
     */
    override fun setTopOffset(i: Int): Boolean = false

    override fun getItem(): FeedItem? = item

    override fun isCollapsible(): Boolean = false

    override fun getView(): View = this
}
