/*
 * Shows one feed post on a phone: title, excerpt, topic tag, attribution, action bar and either an
 * image (or gallery) or an inline video, arranged in one of four Layout values. bindItem fills the
 * child views from a Section and FeedItem, and decides between video and image. onMeasure then
 * decides which attribution views fit, picks a layout through chooseLayout unless one is already
 * set, and measures children while adding their heights to a running effectiveHeight, hiding what
 * doesn't fit. onLayout places the same children for that layout. bindItem must run before
 * measuring, because onMeasure reads the lateinit feedItem.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SimilarArticlesController
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColor
import flipboard.toolbox.setTextOrHide
import flipboard.util.ActivityBinder
import flipboard.util.LinkTextUtils
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.VideoLauncher
import flipboard.util.VideoUtil

/**
 * The child views come from R.layout.item_post_phone, inflated into this group in init, and are
 * found through the ViewBindings delegates below.
 */
class PostItemPhone(context: Context) : MarginViewGroup(context), FeedItemView, CarouselPage {

    /**
     * Any assignment, even of the same value, sets layoutChosen, so onMeasure stops calling
     * chooseLayout for this view from then on. bindItem does not reset that flag.
     */
    var layout = Layout.NO_IMAGE
        set(layout) {
            field = layout
            layoutChosen = true
            val fullBleed = layout == Layout.FULL_BLEED
            // The darkening foreground is only applied here; leaving FULL_BLEED does not remove it
            // in this setter.
            if (fullBleed) {
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }
            excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
            // Inversion is only pushed to bars that are not GONE; onMeasure sets their visibility
            // before it assigns layout, so a bar hidden at that moment keeps its earlier
            // inversion.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(fullBleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            titleView.setTextColor(getColor(context, if (fullBleed) R.color.white else R.color.black))
            // With the flag on, this reads item, so a FeedItem must already be bound; a non-blank
            // remote id turns the title brand red, overriding the white or black chosen above.
            if (SimilarArticlesController.FeatureFlags.isEnabled()) {
                val moreStoriesUserSectionLink = item.moreStoriesUserSectionLink
                if (!moreStoriesUserSectionLink?.remoteid.isNullOrBlank()) {
                    titleView.setTextColor(getColor(context, R.color.brand_red))
                }
            }
            // Only IMAGE_RIGHT flows the excerpt around the image, so every other layout clears
            // the exclusion area here.
            if (layout != Layout.IMAGE_RIGHT) {
                excerptView.setExclusionArea(null, 0, 0)
            }
            // imageOrVideoView resolves through videoView's visibility, so this hides or shows
            // whichever media view bindItem picked.
            imageOrVideoView.visibility = if (layout == Layout.NO_IMAGE) View.GONE else View.VISIBLE
            requestLayout()
        }

    /**
     * Returns videoView only while it is VISIBLE, so the choice follows the visibilities set in
     * bindItem and must be read after them.
     */
    private val imageOrVideoView: View get() = if (videoView.visibility == View.VISIBLE) videoView else imageView
    /**
     * FULL_BLEED ignores the top offset so the image can start at the very top; other layouts
     * start at the offset given to setTopOffset.
     */
    private val fullBleedOffset get() = if (layout == Layout.FULL_BLEED) 0 else bleedOffset

    private val topicTagView: TopicTagView by ViewBindings.bindView(this, R.id.item_post_topic_tag)
    private val titleView: FLStaticTextView by ViewBindings.bindView(this, R.id.item_post_title)
    private val excerptView: FLStaticTextView by ViewBindings.bindView(this, R.id.item_post_excerpt)
    private val publisherAttributionView: AttributionPublisher by ViewBindings.bindView(this, R.id.item_post_publisher)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, R.id.item_post_image)
    private val imageAttributionView: TextView by ViewBindings.bindView(this, R.id.item_post_image_attribution)
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.item_post_video)
    private val videoIconView: ImageView by ViewBindings.bindView(this, R.id.item_post_video_indicator)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.item_post_item_action_bar)
    private val smallAttributionView: AttributionSmall by ViewBindings.bindView(this, R.id.item_post_attribution_small)
    /**
     * Used as the margin size around the topic tag and beside the image.
     */
    private val itemSpace: Int by ViewBindings.bindDimen(this, R.dimen.item_space)

    lateinit private var feedItem: FeedItem
    private var layoutChosen = false
    private var bleedOffset = 0
    /**
     * Read by chooseLayout after forceTopImage, so a gallery post still gets IMAGE_TOP even when
     * this is true.
     */
    var mustFullBleed = false // override layout
    /**
     * Only lets chooseLayout pick FULL_BLEED when the scaled image is tall and wide enough for the
     * cell.
     */
    var canFullBleed = false // chance for full bleed image
    /**
     * Selects IMAGE_TOP and up to four images; onMeasure clears it when the cell is too short for
     * a gallery.
     */
    private var isGalleryPost = false
    /**
     * Set from the item's language in bindItem; an RTL value moves the IMAGE_RIGHT image to the
     * left side.
     */
    private var textDirection = 0

    /**
     * Image taps and long presses are forwarded to this view's own click handlers, so they act
     * like taps on the whole item.
     */
    private val imageClickListener = View.OnClickListener { performClick() }

    private val imageLongClickListener = View.OnLongClickListener { performLongClick() }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PostItemPhone = this

    /**
     * Only index 0 is handled; it wires both the action bar's first action and the small
     * attribution's first separator, and any other index is ignored.
     */
    override fun setActionClickListener(index: Int, listener: View.OnClickListener?) {
        if (index == 0) {
            itemActionBar.getActionView(index)?.setOnClickListener(listener)
            smallAttributionView.getSeparator(index)?.setOnClickListener(listener)
        }
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * Video playback only follows the page state when video is showing and allowAutoPlay still
     * holds; becoming active starts playback and becoming inactive pauses it.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            with (videoView) {
                setPageActive(active)
                setAutoPlay(active)
                if (active) {
                    play()
                } else {
                    pause()
                }
            }
        }
        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * bindItem resets bleedOffset to 0, so an offset set before binding is lost.
     */
    override fun setTopOffset(offset: Int): Boolean {
        bleedOffset = offset
        return true
    }

    override fun isCollapsible() = layout == Layout.FULL_BLEED

    /**
     * Once nonzero, IMAGE_RIGHT uses this width instead of computing one, and each IMAGE_RIGHT
     * measure stores the image's measured width back here, so the width stays fixed across later
     * passes.
     */
    var commonImageWidth = 0
    var allowAutoPlay = false
        get() = field && VideoUtil.shouldAutoplay()

    init {
        View.inflate(getContext(), R.layout.item_post_phone, this)
    }

    /**
     * Returns without touching any state when either argument is null. Visibility of the media,
     * title, excerpt and tag is decided here; onMeasure may hide more views but only the layout
     * setter and bindItem make them visible again.
     */
    override fun bindItem(section: Section?, feedItem: FeedItem?) {
        if (section == null || feedItem == null) return
        this.feedItem = feedItem
        bleedOffset = 0

        smallAttributionView.bind(section, feedItem)
        // Tapping the small attribution opens comments, tagged "layout_button".
        smallAttributionView.setOnClickListener { SocialHelper.openComments(feedItem, section, ActivityBinder.getActivity(this), "layout_button", false) }

        itemActionBar.bind(section, feedItem)
        publisherAttributionView.bind(section, feedItem)

        // The text direction is applied to the text and attribution views only, not to the action
        // bar or the small attribution.
        textDirection = ShareHelper.getTextDirection(feedItem.language)
        imageAttributionView.layoutDirection = textDirection
        topicTagView.layoutDirection = textDirection
        titleView.layoutDirection = textDirection
        publisherAttributionView.layoutDirection = textDirection
        excerptView.layoutDirection = textDirection

        val strippedTitle = feedItem.strippedTitle
        // A null or blank title hides the title view, so measuring adds only its margins, not text
        // height.
        if (strippedTitle.isNullOrBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.setTextInternal(strippedTitle, feedItem.language)
            titleView.visibility = View.VISIBLE
        }

        val strippedExcerpt = feedItem.strippedExcerptText
        if (strippedExcerpt.isNullOrBlank()) {
            excerptView.visibility = View.GONE
        } else {
            excerptView.setTextInternal(strippedExcerpt, feedItem.language)
            excerptView.visibility = View.VISIBLE
        }

        val topicSectionLink = feedItem.topicSectionLink
        if (!topicSectionLink?.title.isNullOrBlank()) {
            topicSectionLink?.run { topicTagView.bind(section, feedItem, this@run) }
            topicTagView.visibility = View.VISIBLE
        } else {
            topicTagView.visibility = View.GONE
        }
        topicTagView.isSelected = true

        // Video replaces the image only when the item has an inline H.264 video and autoplay is
        // allowed; otherwise the image path below is used even if video exists.
        val videoItem = feedItem.inlineH264VideoItem
        if (videoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred, with h264URL used when there is no clip.
            videoView.setVideoUrl(videoItem.videoClipURL ?: videoItem.h264URL)
            // Falls back to the image's original size when the video reports a zero dimension; if
            // neither is known, no size is set.
            if (videoItem.width != 0 && videoItem.height != 0) {
                videoView.setVideoSize(videoItem.width, videoItem.height)
            } else {
                val image = feedItem.availableImage
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            if (feedItem.availableImage != null) {
                imageView.visibility = View.VISIBLE
                val imageAttribution = feedItem.imageAttribution
                // The attribution is upper-cased, or null when the item has none.
                setTextOrHide(imageAttributionView, imageAttribution?.toUpperCase())
                loadCroppableImages()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        }

        // The video indicator is shown for inline H.264 or YouTube video, including when the image
        // path was taken because autoplay is off.
        val companionItem = feedItem.inlineH264OrYoutubeVideoItem
        if (companionItem != null) {
            videoIconView.visibility = View.VISIBLE
            // Taps first log the tap-to-expand metric and the ad click when present, then open the
            // item, and 500 ms later launch the video player.
            videoIconView.setOnClickListener {
                feedItem.adMetricValues?.tap_to_expand?.let { tapToExpand ->
                    FLAdManager.logAdMetric(tapToExpand, feedItem.flintAd, true, false)
                }
                var clickValue = feedItem.clickValue
                if (clickValue != null) {
                    FLAdManager.logAdClick(clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, false)
                }
                val validItem = feedItem.toValidItem()
                if (validItem != null) {
                    SectionItemOpener.openItemFromFeed(validItem, section, 0, ActivityBinder.getActivity(this@PostItemPhone), false, this@PostItemPhone, "layout_video_indicator")
                }
                FlipboardManager.instance.postDelayed(500L) {
                    val adFreeVideoLaunching = feedItem.flintAd != null
                    // Items with a flintAd go to openVideoActivity with the inline H.264 URL,
                    // which is null when only YouTube video exists; portrait is true when the
                    // image's aspectRatio() is below 1 and false without an image. Other items go
                    // to launchVideoItem with the companion item.
                    if (adFreeVideoLaunching) {
                        val portrait = feedItem.availableImage?.let { it.aspectRatio() < 1f } ?: false
                        VideoLauncher.openVideoActivity(ActivityBinder.getActivity(this@PostItemPhone), videoItem?.h264URL, feedItem.metricValues, portrait, section)
                    } else {
                        VideoLauncher.launchVideoItem(ActivityBinder.getActivity(this@PostItemPhone), section.remoteId, feedItem.idString, companionItem, feedItem.articleUrl, "layout_video_indicator", false)
                    }
                }
            }
        } else {
            videoIconView.visibility = View.GONE
            // Clearing the listener keeps a rebound view from running the previous item's handler.
            videoIconView.setOnClickListener(null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The sizes are taken as given whatever the spec modes, so this view fills exactly what
        // its parent offers.
        val width = getSize(widthMeasureSpec)
        val height = getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val resources = ActivityBinder.getActivity(this).resources
        val baseDensity = resources.displayMetrics.density
        val widthDp = width / baseDensity
        val heightDp = height / baseDensity
        val fullBleedOffset = fullBleedOffset
        // 100 dp converted to pixels; a gallery keeps this much height free below its images.
        val smallHeightIrl = (100 * baseDensity).toInt()
        val titleLength = titleView.text.length
        // Zero when there is no image; chooseLayout returns NO_IMAGE for zero sizes, so
        // IMAGE_RIGHT normally sees nonzero values here.
        val original_width = feedItem.availableImage?.original_width ?: 0
        val original_height = feedItem.availableImage?.original_height ?: 0
        val imagePair = imageOrVideoView.layoutParams as MarginLayoutParams
        val topicPair = topicTagView.layoutParams as MarginLayoutParams

        // do we have enough height to show attribution?
        val showAttribution = heightDp > 180 && widthDp > 220 && (!feedItem.hasItemActionBarAttribution() || heightDp > 200)
        itemActionBar.visibility = if (showAttribution) View.VISIBLE else View.GONE
        smallAttributionView.visibility = if (!showAttribution && smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (showAttribution && publisherAttributionView.text.isNotEmpty()) View.VISIBLE else View.GONE

        // These three are measured first so their heights can be reserved before any
        // layout-specific child.
        measureChildNoMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // effectiveHeight is the height already used; it is passed as heightUsed to
        // measureChildWithMargins and grows after each child.
        var effectiveHeight = fullBleedOffset +
                getHeightWithMargins(itemActionBar) + getHeightWithMargins(smallAttributionView)

        // choose layout
        if (!layoutChosen) {
            // Example at density 2: height 600 px with 100 px reserved leaves 600 - 100 - 200 =
            // 300 px, under 400 px (200 dp), so the gallery is dropped and the single image
            // reloaded.
            if (isGalleryPost && height - effectiveHeight - smallHeightIrl < (200 * baseDensity).toInt()) {
                setIsGalleryPost(false)
                loadCroppableImages()
            }
            // chooseLayout gets the height left after the bars, plus the full height as
            // gridHeight; the setter marks the choice so this branch runs once.
            layout = chooseLayout(width, height - effectiveHeight, height, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        // measure layout
        when (layout) {
            // Children are measured as publisher, title, tag, excerpt, while onLayout stacks them
            // as tag, title, publisher, excerpt; both orders add the same heights.
            Layout.NO_IMAGE -> {
                videoIconView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                effectiveHeight += getHeightWithMargins(publisherAttributionView)
                fitTitleText(widthDp, heightDp, width, titleLength, height - effectiveHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                effectiveHeight += getHeightWithMargins(titleView)
                topicPair.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildNoMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                var hasTopicTag = topicTagView.visibility == View.VISIBLE
                val tagHeight = getHeightWithMargins(topicTagView)
                val bottomOfTag = effectiveHeight + tagHeight
                // The tag is dropped rather than measured past the bottom of the view.
                if (bottomOfTag > height) {
                    topicTagView.visibility = View.GONE
                    hasTopicTag = false
                } else {
                    effectiveHeight = bottomOfTag
                }
                val availableHeight = height - effectiveHeight
                // The excerpt needs more than minLines full lines. Example: lineHeight 40 and
                // minLines 2 need over 80 px; with 60 px left and a 50 px tag, 110 > 80, so the
                // tag is hidden to make room.
                var fits = availableHeight > excerptView.lineHeight * excerptView.minLines
                if (fits) {
                    excerptView.setExclusionArea(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                } else if (hasTopicTag) {
                    val minimumSpaceNeeded = excerptView.lineHeight * excerptView.minLines
                    fits = availableHeight + tagHeight > minimumSpaceNeeded
                    if (fits) {
                        topicTagView.visibility = View.GONE
                        excerptView.setExclusionArea(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                    }
                }
                if (!fits) {
                    excerptView.visibility = View.GONE
                }
            }
            Layout.IMAGE_TOP -> {
                // The tag's height is not added to effectiveHeight; onLayout places it with
                // layoutVerticalBottom at the image's end rather than stacking it below.
                topicPair.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildNoMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                measureChildNoMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                effectiveHeight += getHeightWithMargins(imageAttributionView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                effectiveHeight += getHeightWithMargins(publisherAttributionView)
                imagePair.setMargins(0, 0, 0, 0)
                // A gallery leaves smallHeightIrl free below the image so the text still has room.
                val maxHeight = if (isGalleryPost) height - effectiveHeight - smallHeightIrl else height - effectiveHeight
                // The image takes the full width and at most the remaining height.
                imageOrVideoView.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(maxHeight, AT_MOST))
                fitVideoIcon()
                effectiveHeight += getHeightWithMargins(imageOrVideoView)
                fitTitleText(widthDp, heightDp, width, titleLength, height - effectiveHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                // When no title fits, the publisher attribution is given up and its height
                // returned to the title, which is measured again.
                if (titleView.measuredHeight == 0) {
                    effectiveHeight -= getHeightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                }
                effectiveHeight += getHeightWithMargins(titleView)
                val fits = height - effectiveHeight > excerptView.lineHeight * excerptView.minLines
                if (fits) {
                    excerptView.setExclusionArea(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            Layout.IMAGE_RIGHT -> {
                topicPair.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildNoMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                effectiveHeight += getHeightWithMargins(topicTagView)
                fitTitleText(widthDp, heightDp, width, titleLength, height - effectiveHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                effectiveHeight += getHeightWithMargins(titleView)
                // RTL languages put the image on the left
                if (textDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    imagePair.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imagePair.setMargins(0, itemSpace, itemSpace, 0)
                }
                // Example: usableWidth 300 and usableHeight 200 with a 1000 x 1000 image: 300 *
                // 1000 / 1000 = 300 > 200, so imageWidth becomes 1000 * 200 / 1000 = 200; a 1600 x
                // 900 image gives 168 <= 200 and keeps 300.
                val usableHeight = height - effectiveHeight - imagePair.topMargin - imagePair.bottomMargin
                val usableWidth = (width - imagePair.leftMargin - imagePair.rightMargin) / 2
                var imageWidth: Int = if (usableWidth * original_height / original_width > usableHeight) {
                    original_width * usableHeight / original_height
                } else {
                    usableWidth
                }
                if (commonImageWidth != 0) {
                    imageWidth = commonImageWidth
                }
                var usedWidth = 0
                // An image 100 px wide or less is hidden with its attribution, and the text takes
                // the full width.
                if (imageWidth > 100) {
                    // The attribution is limited to the image's width, and its height comes out of
                    // the image's height limit.
                    measureChildWithMargins(imageAttributionView, makeMeasureSpec(imageWidth, AT_MOST), 0, heightMeasureSpec, effectiveHeight)
                    val heightSpec = makeMeasureSpec(usableHeight - getHeightWithMargins(imageAttributionView), AT_MOST)
                    imageOrVideoView.measure(makeMeasureSpec(imageWidth, EXACTLY), heightSpec)
                    fitVideoIcon()
                    usedWidth += getWidthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                // usedWidth reserves the image column beside the publisher attribution.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, effectiveHeight)
                effectiveHeight += getHeightWithMargins(publisherAttributionView)
                val fits = height - effectiveHeight > excerptView.lineHeight * excerptView.minLines
                if (fits) {
                    // offset is how far the image column reaches below the excerpt's top: image
                    // plus attribution heights, less the publisher height already stacked beside
                    // them. blockWidth is the text width left beside the image.
                    var offset = getHeightWithMargins(imageOrVideoView)
                    offset += getHeightWithMargins(imageAttributionView)
                    offset -= getHeightWithMargins(publisherAttributionView)
                    val excerptMargins = excerptView.layoutParams as MarginLayoutParams
                    val blockWidth = width - usedWidth - excerptMargins.leftMargin - excerptMargins.rightMargin
                    excerptView.setExclusionArea(FLStaticTextView.BlockType.TOP_RIGHT, blockWidth, offset)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
            Layout.FULL_BLEED -> {
                topicPair.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildNoMargins(topicTagView, widthMeasureSpec, heightMeasureSpec)
                effectiveHeight += getHeightWithMargins(topicTagView)
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                effectiveHeight += getHeightWithMargins(publisherAttributionView)
                imagePair.setMargins(0, 0, 0, 0)
                // The image fills the whole view exactly; text is drawn over it, and the excerpt
                // was hidden by the layout setter.
                imageOrVideoView.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY))
                fitVideoIcon()
                fitTitleText(widthDp, heightDp, width, titleLength, height - effectiveHeight)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, effectiveHeight)
                measureChildNoMargins(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    /**
     * Hides the indicator when it is wider or taller than 80% of the image, e.g. a 90 px icon on a
     * 100 px image; it must run after both views are measured.
     */
    private fun fitVideoIcon() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        if (iconWidth > imageWidth * .8f || iconHeight > imageHeight * .8f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Bottom bars are placed first and their returned heights taken off height; each
        // layoutVerticalTop result then moves y down.
        var y = fullBleedOffset
        val width = right - left
        val fullHeight = bottom - top
        var height = fullHeight
        height -= layoutVerticalBottom(smallAttributionView, fullHeight, 0, width, Gravity.CENTER)
        height -= layoutVerticalBottom(itemActionBar, fullHeight, 0, width, Gravity.CENTER)
        when (layout) {
            Layout.NO_IMAGE -> {
                y += layoutVerticalTop(topicTagView, y, 0, width, Gravity.START)
                y += layoutVerticalTop(titleView, y, 0, width, Gravity.START)
                y += layoutVerticalTop(publisherAttributionView, y, 0, width, Gravity.START)
                layoutVerticalTop(excerptView, y, 0, width, Gravity.START)
            }
            Layout.IMAGE_RIGHT -> {
                y += layoutVerticalTop(topicTagView, y, 0, width, Gravity.START)
                y += layoutVerticalTop(titleView, y, 0, width, Gravity.START)
                // RTL places the image from the left edge, other directions from the right edge at
                // width, both starting below the title.
                if (textDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    layoutVerticalTop(imageOrVideoView, 0, y, height, Gravity.TOP)
                } else {
                    layoutVerticalBottom(imageOrVideoView, width, y, height, Gravity.TOP)
                }
                layoutHorizontalEnd(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The image attribution goes right under the image, aligned to the end side.
                layoutVerticalTop(imageAttributionView, y + getHeightWithMargins(imageOrVideoView), 0, width, Gravity.END)
                y += layoutVerticalTop(publisherAttributionView, y, 0, width, Gravity.START)
                // The excerpt starts at y and flows around the image through the exclusion area
                // set in onMeasure.
                layoutVerticalTop(excerptView, y, 0, width, Gravity.START)
            }
            Layout.IMAGE_TOP -> {
                y += layoutVerticalTop(imageOrVideoView, y, 0, width, Gravity.CENTER)
                layoutHorizontalEnd(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutVerticalBottom(topicTagView, y, 0, width, Gravity.START)
                y += layoutVerticalTop(imageAttributionView, y, 0, width, Gravity.END)
                y += layoutVerticalTop(titleView, y, 0, width, Gravity.START)
                y += layoutVerticalTop(publisherAttributionView, y, 0, width, Gravity.START)
                layoutVerticalTop(excerptView, y, 0, width, Gravity.START)
            }
            Layout.FULL_BLEED -> {
                // y is 0 here because fullBleedOffset is 0 in FULL_BLEED, so the image spans the
                // whole view.
                layoutHorizontalEnd(imageOrVideoView, 0, y, width, fullHeight)
                layoutHorizontalEnd(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // Text is stacked upward from just above the bottom bars: publisher, then title,
                // then tag; the image attribution sits at the very bottom.
                y = height - layoutVerticalBottom(publisherAttributionView, height, 0, width, Gravity.START)
                y -= layoutVerticalBottom(titleView, y, 0, width, Gravity.START)
                layoutVerticalBottom(topicTagView, y, 0, width, Gravity.START)
                layoutVerticalBottom(imageAttributionView, fullHeight, 0, width, Gravity.END)
            }
        }
    }

    /**
     * The start size depends on the cell's dp size: e.g. 300 x 200 dp gives small_phone, 300 x 400
     * dp gives normal_phone, any width under 230 dp gives tiny.
     */
    private fun fitTitleText(widthDp: Float, heightDp: Float, width: Int, titleLength: Int, height: Int) {
        // shrink title text
        var size = if (widthDp < 230 || heightDp < 130) {
            R.dimen.section_post_title_tiny
        } else if (heightDp < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }
        var titleTextHeight = ActivityBinder.getActivity(this).resources.getDimensionPixelSize(size)
        val pair = titleView.layoutParams as MarginLayoutParams
        val textWidth = width - pair.leftMargin - pair.rightMargin
        // the largest font that fits
        while (size != R.dimen.section_post_title_tiny &&
                !LinkTextUtils.fitsInLines(1.8, textWidth, height, titleLength, titleView.maxLines, titleTextHeight, titleView.leading)) {
            if (size == R.dimen.section_post_title_normal_phone) {
                size = R.dimen.section_post_title_small_phone
            } else if (size == R.dimen.section_post_title_small_phone) {
                size = R.dimen.section_post_title_tiny
            }
            titleTextHeight = ActivityBinder.getActivity(this).resources.getDimensionPixelSize(size)
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityBinder.getActivity(this).resources.getDimensionPixelSize(size))
    }

    /**
     * Loads the item's images into the image view; gallery posts get up to four.
     */
    private fun loadCroppableImages() {
        val croppableImages = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            // For a non-gallery post this list holds the one available image; callers only load
            // images when the item has one.
            listOfNotNull(feedItem.availableImage)
        }
        // An empty list leaves the images already in the view unchanged.
        if (croppableImages.isNotEmpty()) {
            imageView.setImages(croppableImages, imageClickListener, imageLongClickListener)
        }
    }

    // how the image and the text of the item are arranged
    enum class Layout {
        /**
         * Text only, no media shown.
         */
        NO_IMAGE,
        /**
         * Media in a side column with the excerpt flowing around it.
         */
        IMAGE_RIGHT,
        /**
         * Media across the full width above the text.
         */
        IMAGE_TOP,
        /**
         * Media filling the view, with inverted text over it.
         */
        FULL_BLEED
    }

    companion object {

        /**
         * The checks run in order: null item, forceTopImage (even without an image),
         * mustFullBleed, missing image, then size tests; width and height are pixels and are
         * converted to dp.
         */
        fun chooseLayout(width: Int, height: Int, gridHeight: Int, item: FeedItem?, mustFullBleed: Boolean,
                         canFullBleed: Boolean, forceTopImage: Boolean): Layout {
            item ?: return Layout.NO_IMAGE
            val density = FlipboardManager.instance.resources.displayMetrics.density
            val sectionWidth = (width / density).toInt()
            val sectionHeight = (height / density).toInt()
            if (forceTopImage) {
                return Layout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return Layout.FULL_BLEED
            }
            val image = item.availableImage ?: return Layout.NO_IMAGE

            when {
                width == 0 || height == 0 -> return Layout.NO_IMAGE
                // Example: 150 x 130 dp is 19500 dp², under 21000, so the cell is too small for
                // media.
                sectionWidth * sectionHeight < 21000 -> return Layout.NO_IMAGE
            }
            val originalWidth = image.original_width
            val originalHeight = image.original_height
            if (originalWidth == 0 || originalHeight == 0) {
                return Layout.NO_IMAGE
            }
            val gridSectionHeight = (gridHeight / density).toInt()
            val imageHeight = originalHeight.toFloat() / originalWidth * width
            val mustCrop = imageHeight / density // height of image
            // Example at density 2: width 720 px (360 dp), image 1200 x 1600 gives imageHeight 960
            // px (480 dp); with gridHeight 1200 px (600 dp), 480 / 600 = 0.8 > 0.7 and 1200 > 277,
            // so full bleed is allowed.
            val trueFullBleed = canFullBleed && mustCrop / gridSectionHeight.toFloat() > 0.7 && originalWidth.toDouble() > sectionWidth / 1.3
            // Graphic images only get FULL_BLEED when the item also has inline video.
            if (trueFullBleed && (!image.isGraphic || item.inlineH264VideoItem != null)) {
                return Layout.FULL_BLEED
            }
            val spaceForTitle = ((height - imageHeight) / density).toInt() // space available underneath image
            val strippedTitle = item.strippedTitle
            val minimumSpaceNeeded = when {
                strippedTitle == null -> 0
                strippedTitle.length > 30 -> 80 // wide title
                strippedTitle.length > 3 -> 40 // any title at all
                else -> 0
            }
            // Example: height 800 px at density 2 and imageHeight 540 px leave 130 dp, above the
            // 80 dp needed by a title over 30 characters, so a landscape image wide enough goes on
            // top.
            if (spaceForTitle > minimumSpaceNeeded && originalWidth > originalHeight && originalWidth > sectionWidth / 1.3) {
                return Layout.IMAGE_TOP
            }
            // Chooses a side image when the image, scaled to the cell's height, would span more
            // than half its width: 360 x 200 dp with a 4:3 image gives 200 * 1.33 / 360 = 0.74.
            return if (sectionHeight >= 180 && sectionHeight * (originalWidth.toFloat() / originalHeight) / sectionWidth > 0.5f) {
                Layout.IMAGE_RIGHT
            } else {
                Layout.NO_IMAGE
            }
        }
    }
}
