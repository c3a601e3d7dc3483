/*
 * Binds a curated package entry into one of three post card layouts and sends its clicks to the
 * supplied action handler. The factory picks the layout and default image aspect ratio from the
 * view type. bind stores the entry, then fills the play icon, image group, optionally numbered
 * title, byline and excerpt. For audio entries, a playback listener registered while the view is
 * attached keeps the play/pause icon in step with the media playback bridge.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.text.buildSpannedString
import androidx.core.text.color

import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.resolveThemeAttribute
import flipboard.toolbox.setTextOrHide
import flipboard.util.FeedTextFormatter

class PostViewHolder private constructor(
    view: View,
    private val defaultAspectRatio: Float,
    private val actionHandler: SectionFeedView.ItemActions
) : PackageViewHolder(view) {
    companion object FACTORY {
        fun create(viewType: Int, parent: ViewGroup, actionHandler: SectionFeedView.ItemActions): PostViewHolder {
            @LayoutRes
            val resId: Int
            val defaultAspectRatio: Float

            // Types 9, 10 and 11 are the values CuratedPackageItem.toViewType gives for Small,
            // Medium and Large.
            when (viewType) {
                9 -> {
                    resId = R.layout.package_item_post_small
                    defaultAspectRatio = 1f
                }
                10 -> {
                    resId = R.layout.package_item_post_medium
                    defaultAspectRatio = 1.7778f
                }
                11 -> {
                    resId = R.layout.package_item_post_large
                    defaultAspectRatio = 3f / 2f
                }
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostViewHolder::class.java.simpleName}!")
            }

            val view = LayoutInflater.from(parent.context).inflate(resId, parent, false)
            return PostViewHolder(view, defaultAspectRatio, actionHandler)
        }
    }

    /**
     * Assigned by bind and read by the click listeners, the attach listener and playback
     * callbacks, so bind must run before any of these fire.
     */
    private lateinit var postItem: CuratedPackageItem<out ValidItem<FeedItem>>
    /**
     * Looked up as nullable and only used through ?. calls, so layouts without this frame simply
     * skip the aspect ratio change; the excerpt view below works the same way.
     */
    private val aspectRatioFrame = view.findViewById<FixedAspectRatioFrameLayout?>(R.id.package_item_post_image_aspect_ratio_frame_layout)
    private val imageGroup = itemView.findViewById<FLMediaViewGroup>(R.id.package_item_post_image_group)
    private val playPauseIcon = view.findViewById<ImageView>(R.id.package_item_post_play_pause_icon)
    private val titleView = view.findViewById<TextView>(R.id.package_item_post_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_item_post_subtitle)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_post_overflow)
    private val excerptView = itemView.findViewById<TextView?>(R.id.package_item_post_excerpt)
    private val numberTextColor by bindColor(R.color.brand_red)
    /**
     * Built on first use, only when an entry has no image list; a single medium gray drawable then
     * fills the image group.
     */
    private val placeholder by lazy {
        listOf(FLMediaViewGroup.MediaItem.DrawableItem(view.context.getDrawableOrThrow(R.color.gray_medium)))
    }

    /**
     * Listeners are installed once per holder and read postItem at click time, so they follow
     * whatever entry was bound last.
     */
    init {
        itemView.setOnClickListener {
            actionHandler.onItemClick(postItem.item, view)
        }

        overflowButton.setOnClickListener { button ->
            actionHandler.onOverflowClick(postItem.item.legacyItem, button, view)
        }

        val stateChangeListener = object : View.OnAttachStateChangeListener {
            // Records whether this listener registered, so detach removes only what attach added.
            private var listening = false

            // Registration depends on the entry bound at attach time; rebinding while attached
            // does not change it until the next attach.
            override fun onViewAttachedToWindow(v: View) {
                if (postItem is AudioPackageItem) {
                    FlipboardManager.instance.mediaPlaybackBridge.addListener(this@PostViewHolder::onPlaybackStateChanged)
                    listening = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (listening) {
                    FlipboardManager.instance.mediaPlaybackBridge.removeListener(this@PostViewHolder::onPlaybackStateChanged)
                    listening = false
                }
            }

        }
        view.addOnAttachStateChangeListener(stateChangeListener)
    }

    private fun onPlaybackStateChanged(id: String, playing: Boolean) {
        // The safe cast gives null for non-audio entries, so they never match an id.
        val isPlaying = (postItem as? AudioPackageItem)?.id == id

        // For example, a matching id with playing false shows play, and a different id shows play
        // even while that other item is playing.
        playPauseIcon.setImageResource(
            if (isPlaying && playing) R.drawable.ic_pause_overlay
            else R.drawable.ic_play_overlay
        )
    }

    override fun bind(packageItem: PackageItem) {
        this.postItem = packageItem as CuratedPackageItem<*>

        // Resets to play first, so a recycled holder does not keep a pause icon from an earlier
        // entry until the next playback event.
        playPauseIcon.setImageResource(R.drawable.ic_play_overlay)

        playPauseIcon.visibility = if (packageItem.isPlayable()) View.VISIBLE else View.GONE
        if (packageItem is AudioPackageItem) {
            playPauseIcon.setOnClickListener {
                actionHandler.onAudioClick(packageItem.item as AudioItem)
            }

            aspectRatioFrame?.setAspectRatio(1f)
        } else {
            // On Android, setting a null click listener leaves the view clickable, so clickability
            // is cleared explicitly.
            playPauseIcon.setOnClickListener(null)
            playPauseIcon.isClickable = false
            aspectRatioFrame?.setAspectRatio(defaultAspectRatio)
        }

        // A null image list falls back to the gray placeholder, while an empty list passes through
        // as no items.
        val items = packageItem.getImages()
            ?.map { FLMediaViewGroup.MediaItem.ValidImageItem(it) }
            ?: placeholder

        imageGroup.setItems(items, null, null)

        // With number 3 and title "Headline", the text reads "3. Headline" with "3. " in brand
        // red; a null number shows the title alone.
        titleView.text = if (packageItem.number == null) {
            packageItem.getTitle()
        } else {
            val text = buildSpannedString {
                color(numberTextColor) {
                    append("${packageItem.number}. ")
                }
                append(packageItem.getTitle())
            }

            text
        }

        // The byline is built from the bound entry with the theme's reduced-contrast color and the
        // manager's light flag; links in it call the handler's onClickLink.
        subtitleView.setTextOrHide(FeedTextFormatter.buildLinkByline(postItem, itemView.context,
            itemView.context.resolveThemeAttribute(R.attr.textReducedContrast),
            FlipboardManager.instance.light,
            actionHandler::onClickLink))
        // A resource id of 0 means no drawable, so only high-quality entries show the bolt at the
        // subtitle's left.
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(
            if (packageItem.isHighQuality()) R.drawable.ic_redbolt else 0, 0, 0, 0)

        excerptView?.setTextOrHide(packageItem.getExcerpt())
    }
}
