/*
 * Renders one feed item as a phone cover card, either as an image-top layout or a full-bleed
 * layout chosen from its measured width. bindItem fills the title, excerpt, attribution, media,
 * video indicator and section actions button from a Section and FeedItem and wires their click
 * handlers. On each pass, onMeasure picks the layout and calls setLayout to restyle the card
 * before measuring children, and onLayout then positions them according to that same layout value.
 * When the similar-articles flag is on, setLayout reads the lateinit item, so a successful
 * bindItem has to come before measuring.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardActions2
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SimilarArticlesController
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import flipboard.util.VideoLauncher
import flipboard.util.VideoUtil
import flipboard.util.findActivity

/**
 * Cover item view that displays an image or inline video together with a title and excerpt.
 */
public class PostItemCoverPhone(context: Context) : MarginViewGroup(context), FeedItemView {
    
    /**
     * Child views are bound by id against the layout that init inflates into this view group.
     */
    private val titleView: FLStaticTextView by bindView(R.id.item_post_cover_title)
    private val excerptView: FLStaticTextView by bindView(R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_cover_image)
    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_cover_video)
    private val videoIconView: ImageView by bindView(R.id.item_post_cover_video_indicator)
    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_cover_attribution_small)
    private val sectionActionsButton: ImageView by bindView(R.id.item_post_cover_section_actions)

    /**
     * Used as the left, top and right margin of the media in the image-top layout; the full-bleed
     * layout sets those margins to zero.
     */
    private val margin: Int by bindDimen(R.dimen.item_space)

    /**
     * Each read ANDs the stored flag with VideoUtil.shouldAutoplay(), so setting it true still
     * reads false when that check fails; bindItem shows the video view only when this reads true.
     */
    public var allowAutoPlay: Boolean = false
        get() = field && VideoUtil.shouldAutoplay()

    /**
     * Set by bindItem and read by setLayout to decide whether the section actions button is shown.
     */
    private var section: Section? = null
    private lateinit var item: FeedItem
    override fun getItem(): FeedItem = item

    /**
     * When true, bindItem hands up to four croppable images to the media group; otherwise it
     * passes only the single available image.
     */
    private var useAllImages: Boolean = false

    /**
     * Image taps are forwarded to this view's own click and long-click handling, so tapping the
     * image acts like tapping the card.
     */
    private val clickListener = View.OnClickListener {
        performClick()
    }

    private val longClickListener = View.OnLongClickListener {
        performLongClick()
    }

    init {
        View.inflate(context, R.layout.item_post_cover_phone, this)
    }

    /**
     * Reassigned on every onMeasure; onLayout relies on the value the last measure pass left here.
     */
    private var layout = Layout.IMAGE_TOP

    enum class Layout {
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * This is the video view only while that view is VISIBLE; otherwise it is the image view, even
     * if that is GONE too. Because of this, bindItem's media choice decides which child gets
     * margins, sizing and the centred icon.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * Full bleed (crop) puts the media edge to edge under darkening foregrounds, with a white
     * serif title and no excerpt. With no media it uses a dark red background instead. Image-top
     * gives the media margins on three sides and shows a black bold title and the excerpt.
     */
    private fun setLayout(newLayout: Layout) {
        layout = newLayout
        val crop = layout == Layout.FULL_BLEED
        val section = section

        // Inversion is applied only while the attribution is shown, so its text stays readable
        // over the darkened media.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(crop)
        }

        // This cast needs the media child's layout params to be margin params, which
        // measureChildWithMargins in onMeasure also depends on.
        val params = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        if (crop) {
            if (imageOrVideoView.visibility == View.GONE) {
                setBackgroundColor(context.getColorCompat(R.color.brand_red_dark))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening_medium, null)
            }
            params.setMargins(0, 0, 0, 0)
        } else {
            background = null
            params.setMargins(margin, margin, margin, 0)
        }

        // The actions button appears only in full bleed, and only for boards, dynamic feeds or the
        // user's own magazine; a null section evaluates to false and hides it.
        val showActions = crop && (
            section?.let {
                it.isBoard ||
                it.meta.dynamicFeed ||
                FlipboardManager.instance.user.isOwnMagazineSection(it)
            } == true
        )
        sectionActionsButton.visibility = if (showActions) View.VISIBLE else View.GONE

        titleView.setTextColor(context.getColorCompat(if (crop) R.color.white else R.color.black))
        // This runs after the layout colour is set, so the brand red wins in both layouts for
        // items that link to a user section.
        if (SimilarArticlesController.FeatureFlags.isEnabled() &&
            !item.moreStoriesUserSectionLink?.remoteid.isNullOrBlank()) {
            // Applying brand-red to items from user sections
            titleView.setTextColor(context.getColorCompat(R.color.brand_red))
        }

        titleView.setTypeface(if (crop) FlipboardManager.instance.boldSerif else FlipboardManager.instance.bold)
        val dimenId = if (crop) R.dimen.section_post_title_small_phone else R.dimen.section_post_cover_title_narrow
        titleView.setTextSize(0, resources.getDimensionPixelSize(dimenId))
        // onMeasure's image-top branch sets excerpt visibility again after this, depending on
        // whether media is shown.
        excerptView.visibility =
                if (crop) View.GONE else View.VISIBLE
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        // Returning early keeps the previous binding, including the old item, in place.
        if (section == null || item == null) {
            return
        }
        this.section = section
        this.item = item

        // Visibility is decided from the content that bind() gives for this item.
        smallAttributionView.bind(section, item)
        // bind() must run first, since hasVisibleContent() reflects the content it just set.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener {
            SocialHelper.openComments(item, section, findActivity(), "layout_button", false)
        }

        val title = item.strippedTitle
        if (!title.isNullOrBlank()) {
            titleView.setText(title)
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        val excerpt = item.strippedExcerptText
        if (!excerpt.isNullOrBlank()) {
            excerptView.setTextInternal(excerpt, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // Inline playback needs both an H264 item and autoplay allowed. The URL prefers the clip
        // URL over the full H264 one. The size comes from the video's own dimensions, or from the
        // image's original dimensions when either video dimension is 0; if neither is available,
        // no size is set.
        val inlineVideoItem = item.inlineH264VideoItem
        if (inlineVideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.setVideoUrl(inlineVideoItem.videoClipURL ?: inlineVideoItem.h264URL)
            if (inlineVideoItem.width != 0 && inlineVideoItem.height != 0) {
                videoView.setVideoSize(inlineVideoItem.width, inlineVideoItem.height)
            } else {
                val image = item.availableImage
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            // The video view is hidden here so imageOrVideoView resolves to the image view for
            // layout.
            videoView.visibility = View.GONE
            val image = item.availableImage
            if (image == null) {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
                // A non-empty check guards setImages, because the croppable list can be empty even
                // when an available image exists.
                val images: List<Image> = if (useAllImages) item.getCroppableImages(4) else listOf(image)
                if (images.isNotEmpty()) {
                    imageView.setImages(images, clickListener, longClickListener)
                }
            }
        }

        // The indicator depends only on whether any H264 or YouTube video exists, not on whether
        // the inline video is playing.
        val videoItem = item.inlineH264OrYoutubeVideoItem
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // A tap logs the ad metric and click when present and opens the item. After 500 ms it
            // then launches the video. Ads go through openVideoActivity with the inline H264 URL
            // (null when there is no inline item) and a flag that is true when the image aspect
            // ratio is below 1, for example 600x900 gives 0.67. Other items go through
            // launchVideoItem.
            videoIconView.setOnClickListener {
                item.adMetricValues?.tap_to_expand?.let {
                    FLAdManager.logAdMetric(it, item.flintAd, true, false)
                }

                item.clickValue?.let {
                    FLAdManager.logAdClick(it, item.clickTrackingUrls, item.flintAd, false)
                }

                val validItem = item.toValidItem()
                if (validItem != null) {
                    SectionItemOpener.openItemFromFeed(validItem, section, 0, findActivity(), false, this,
                        "layout_video_indicator")
                }
                FlipboardManager.instance.postDelayed(500) {
                    if (item.flintAd != null) {
                        val image = item.availableImage
                        VideoLauncher.openVideoActivity(findActivity(),
                                inlineVideoItem?.h264URL, item.metricValues, image != null &&
                                    image.aspectRatio() < 1, section)
                    } else {
                        VideoLauncher.launchVideoItem(findActivity(), section.remoteId, item.idString,
                                videoItem, item.articleUrl, "layout_video_indicator", false)
                    }
                }
            }
        } else {
            videoIconView.visibility = View.GONE
            // Clearing the listener stops a handler from an earlier binding from staying attached
            // when this item has no video.
            videoIconView.setOnClickListener(null)
        }

        // Boards that have a root topic get the bordered smart icon; every other section gets the
        // opt-out icon.
        sectionActionsButton.setImageResource(
            if (section.isBoard && !section.isBoardWithoutRootTopic) {
                R.drawable.ic_smart_with_border
            } else {
                R.drawable.ic_optout
            }
        )
        // Checks run in order and the first match wins: dynamic feed, magazine, board without root
        // topic, then board. A section that matches none of them does nothing when tapped.
        sectionActionsButton.setOnClickListener { view ->
            if (section.meta.dynamicFeed) { // Create an ActionMenu if we're in a dynamic carousel
                ActionMenu(context, view).apply {
                    addItem(R.string.hide_permanently) {
                        FavoritesRepository.optOutCarousel(section)
                    }
                    show()
                }
            } else if (section.isMagazine) {
                val activity = findActivity()
                val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
                BoardActions2.showMagazineActionSheet(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            } else if (section.isBoardWithoutRootTopic) {
                BoardActions.showSectionOptions(findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isBoard) {
                BoardActions.showSectionBottomSheet(findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
            }
        }
    }

    /**
     * The measured size always equals the two spec sizes, and children are measured inside it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)

        // Set a default height before defining the layout
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec))

        // Define the current layout
        val screenWidth = DisplayUtil.getScreenWidth()
        // Full bleed is chosen when the card is wider than half the screen; for example, with a
        // 1080 px screen a 600 px card is full bleed and a 500 px card is image-top.
        setLayout(if (width > screenWidth / 2) Layout.FULL_BLEED else Layout.IMAGE_TOP)

        measureChildNoMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)

        // Starting from the attribution height means each later child is measured with that space
        // already used.
        var paddedHeight = smallAttributionView.heightWithMargins
        when (layout) {
            Layout.IMAGE_TOP -> {
                // Without visible media, the excerpt is forced visible and measured below the
                // title. With media, the title is capped at two lines, the media takes the
                // remaining height, and the excerpt is hidden.
                if (imageOrVideoView.visibility != View.VISIBLE) {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddedHeight)
                    paddedHeight += titleView.heightWithMargins
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, paddedHeight)
                } else {
                    titleView.setMaxLines(2)
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddedHeight)
                    paddedHeight += titleView.heightWithMargins
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0,
                        heightMeasureSpec, paddedHeight)
                    hideOversizedVideoIcon()
                    excerptView.visibility = View.GONE
                }
            }

            Layout.FULL_BLEED -> {
                measureChildNoMargins(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)

                // Full-bleed media is measured with no used height, so it can fill the whole card,
                // while the title gets the height left after the attribution.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddedHeight)
            }
        }
    }

    /**
     * The media is placed at the top and the video icon centred over it, while the attribution is
     * pinned to the bottom. paddedBottom becomes the edge above the attribution, which the
     * full-bleed title sits against.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var paddedTop = paddingTop
        val currentRight = right - left
        val currentBottom = bottom - top
        paddedTop += layoutVerticalTop(imageOrVideoView, paddedTop, paddingLeft,
                currentRight, Gravity.LEFT)
        layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top,
                imageOrVideoView.right, imageOrVideoView.bottom)
        var paddedBottom = currentBottom - layoutVerticalBottom(smallAttributionView,
                currentBottom, paddingLeft, currentRight, Gravity.LEFT)
        when (layout) {
            Layout.IMAGE_TOP -> {
                paddedTop += layoutVerticalTop(titleView, paddedTop, paddingLeft,
                        currentRight, Gravity.LEFT)
                // The excerpt is placed from the title's bottom edge, so it follows the title
                // directly.
                layoutVerticalTop(excerptView, titleView.bottom, paddingLeft, currentRight,
                        Gravity.LEFT)
            }

            Layout.FULL_BLEED -> {
                // The actions button goes at the top-right corner, over the full-bleed media.
                layoutHorizontalEnd(sectionActionsButton, currentRight, paddingTop, currentBottom,
                    Gravity.TOP)
                layoutVerticalBottom(titleView, paddedBottom, paddingLeft, currentRight, Gravity.LEFT)
            }
        }

    }

    fun findChildView(i: Int): View? =
        null

    override fun setActionClickListener(i: Int, listener: View.OnClickListener) {
        val view = findChildView(i)
        view?.setOnClickListener(listener)
    }

    /**
     * Hides the video icon when it would cover most of the image or video.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == View.GONE) {
            return
        }

        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        // For example, with media 100x60 and a 90x40 icon, 90 is more than 80 so the icon is
        // hidden. Nothing here shows it again; the next bindItem sets it visible.
        if (iconWidth > imageWidth * 0.8f || iconHeight > imageHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun getView(): PostItemCoverPhone = this

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * Returns false without changing any offset.
     */
    override fun setTopOffset(i: Int): Boolean {
        return false
    }


}
