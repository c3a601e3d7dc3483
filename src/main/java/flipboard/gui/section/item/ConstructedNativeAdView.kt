/*
 * Shows a sponsored feed item through the content item it refers to, in one of three forms: a
 * Facebook media view, an AdMob unified native ad with an image or video, or a plain image loaded
 * from the content item. setItem picks the form and the single visible media view.
 * createNativeAdContainer can then wrap this view in a UnifiedNativeAdView that registers its
 * asset views, and asFloater exposes whichever of the two is outermost to a floating host.
 * onMeasure and onLayout size and place the children and precompute translation and scale targets,
 * which applyOffset uses to animate the view into a collapsed strip as the host reports collapse
 * progress. Visibility reported through test drives a ToggleDurationTracker, whose onStarted and
 * onStopped callbacks resume or pause the video and log viewed metrics. setItem must run before
 * createNativeAdContainer, attachment or tracking, because those read what it binds.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.gui.ActionListener
import flipboard.gui.FLMediaView
import flipboard.gui.FloaterView
import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.gui.section.SectionCoverUtils
import flipboard.service.FLAdManager
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.inverseLerp
import flipboard.toolbox.lerp
import flipboard.toolbox.listeners.Predicate
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader
import flipboard.util.ToggleDurationTracker
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A flexible view for showing ads that have their own separate Facebook or AdMob SDK view classes.
 *
 * Instances should be created using [Factory].
 */
class ConstructedNativeAdView(context: Context) : MarginViewGroup(context), Predicate, ToggleDurationTracker.Listener {
    // whether the dark color scheme is in use
    private var inverted = false

    /**
     * Set only by createNativeAdContainer; once it exists, setInverted colors it instead of this
     * view and asFloater floats it instead of this view.
     */
    private var nativeAdView: UnifiedNativeAdView? = null

    /**
     * Read without a guard in onAttachedToWindow, onDetachedFromWindow, onStarted and onStopped,
     * so setItem must have run before any of them.
     */
    private lateinit var adItem: FeedItem
    /**
     * Holds the item's refersTo; it is assigned only when refersTo is non-null.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Updated by the video lifecycle callbacks; the play button uses it to choose pause or play,
     * and onStopped uses it to decide whether to resume later.
     */
    private var videoPlaying = false

    /**
     * Fired by a tap on the dismiss view and when a video ends; set through the floater's
     * setOnFloaterDismissListener.
     */
    private var floaterDismissListener: ActionListener? = null

    init {
        // Property initializers run in declaration order, so this init block has to come before
        // the findViewById fields below or they would find nothing.
        inflate(context, R.layout.constructed_native_ad_item, this)
    }

    private val headlineView: TextView = this.findViewById(R.id.constructed_native_ad_title)
    private val promotedView: TextView = this.findViewById(R.id.constructed_native_ad_promoted_text)
    private val callToActionView: TextView = this.findViewById(R.id.constructed_native_ad_call_to_action)
    private val imageView: FLMediaView = this.findViewById(R.id.constructed_native_ad_image)
    private val bodyView: TextView = this.findViewById(R.id.constructed_native_ad_excerpt)
    private val publisherView: TextView = this.findViewById(R.id.constructed_native_ad_publisher)
    private val advertiserView: TextView = this.findViewById(R.id.constructed_native_ad_advertiser)
    private val facebookMediaView: MediaView = this.findViewById(R.id.constructed_native_ad_facebook_mediaview)
    private val dfpWrapperView: View = this.findViewById(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: com.google.android.gms.ads.formats.MediaView = this.findViewById(R.id.constructed_native_ad_dfp_mediaview)
    private val choicesContainer: ViewGroup = this.findViewById(R.id.constructed_native_ad_choices_container)
    private val iconView: FLMediaView = this.findViewById(R.id.constructed_native_ad_publisher_logo)
    private val playButton: ImageView = this.findViewById(R.id.dfp_mediaview_play_button)
    private val muteButton: ImageView = this.findViewById(R.id.dfp_mediaview_mute_button)
    /**
     * Starts invisible and fully transparent; only applyOffset shows it, fading it in over the
     * last tenth of collapse progress.
     */
    private val dismissView: View = this.findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
        visibility = INVISIBLE
        alpha = 0f

        setOnClickListener {
            floaterDismissListener?.onAction()
        }
    }

    /**
     * Used as the container padding and as the gap around the dismiss view and the half-size video
     * when onLayout computes collapse targets.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)

    /**
     * Set by setItem's video branch; it picks the fallback ratio when aspectRatio is 0.
     */
    private var hasVideo = false

    /**
     * Width divided by height; setItem overwrites it from the image or the video controller.
     */
    private var aspectRatio = 1.91f
    private var minAspectRatio = 0f
    /**
     * Example: an aspectRatio of 0 with video gives 1.77. With minAspectRatio 1.0, a portrait
     * ratio of 0.75 becomes 1.0, so the media height never exceeds its width.
     */
    private val imageOrVideoAspectRatio: Float
        get() = max(minAspectRatio, if (aspectRatio == 0f) if (hasVideo) 1.77f else 1.91f else aspectRatio)

    /**
     * Returns the media view that setItem made visible. If neither SDK view is visible it returns
     * imageView, even when that view is GONE.
     */
    private val imageOrVideoView: View
        get() = when {
            facebookMediaView.visibility == VISIBLE -> facebookMediaView
            dfpWrapperView.visibility == VISIBLE -> dfpWrapperView
            else -> imageView
        }

    /**
     * Does nothing when the value is unchanged; the initial value is false (light colors).
     */
    fun setInverted(newInverted: Boolean) {
        if (inverted != newInverted) {
            inverted = newInverted

            val backgroundColor = context.getColorCompat(if (inverted) R.color.true_black else R.color.background_light)
            // The container gets the color only if it already exists; otherwise this view is
            // colored.
            nativeAdView?.setBackgroundColor(backgroundColor) ?: setBackgroundColor(backgroundColor)

            val foregroundColor = context.getColorCompat(if (inverted) R.color.white else R.color.black)
            with(headlineView) { setTextColor(foregroundColor) }
            with(bodyView) { setTextColor(foregroundColor) }
            with(advertiserView) { setTextColor(foregroundColor) }
        }
    }

    /**
     * Binds the ad's refersTo content item and chooses the presentation from which SDK ad object
     * the ad item carries.
     */
    fun setItem(item: FeedItem) {
        this.adItem = item
        // Without refersTo nothing is bound, and contentItem stays unset, so onStopped checks it
        // before reading.
        val refersTo = item.refersTo
        if (refersTo != null) {
            this.contentItem = refersTo
            var displayName: CharSequence? = null
            // The Facebook check wins over the AdMob one in the branch below, and only when the
            // content item has an image.
            val isFacebookView = this.adItem.facebookNativeAd != null
            val isDfp = this.adItem.dfpUnifiedNativeAd != null
            // Only the plain form builds a full attribution text; the SDK forms use the author
            // display name alone.
            if (!isFacebookView && !isDfp) {
                displayName = SectionCoverUtils.buildAttributionText(
                        context, null, contentItem, context.getColorCompat(R.color.text_lightgray), true, false, true)
            } else {
                displayName = contentItem.authorDisplayName
            }

            headlineView.setTextOrHide(contentItem.strippedTitle)
            bodyView.setTextOrHide(contentItem.strippedExcerptText
                    ?: contentItem.subtitle)
            callToActionView.setTextOrHide(contentItem.callToActionText)

            // Every optional view is hidden and the AdChoices container is cleared first, so that
            // after this call only what the chosen branch reveals is visible.
            with(imageView) {
                setScaleType(ImageView.ScaleType.FIT_CENTER)
                reset()
                visibility = View.GONE
            }

            with(facebookMediaView) {
                visibility = View.GONE
            }

            with(dfpWrapperView) { visibility = View.GONE }

            with(iconView) { visibility = View.GONE }
            with(publisherView) {
                visibility = View.GONE
            }
            with(advertiserView) {
                visibility = View.GONE
            }

            with(choicesContainer) {
                removeAllViews()
            }

            with(playButton) {
                visibility = View.GONE
            }

            with(muteButton) {
                visibility = View.GONE
            }

            // This image serves as the aspect ratio source in every branch. Example: a Facebook ad
            // with no image and no AdMob ad falls into the final else, where only the publisher
            // text is set.
            val facebookImage = contentItem.availableImage
            if (isFacebookView && facebookImage != null) {
                publisherView.setTextOrHide(displayName)

                // The AdChoices view is built from the Facebook ad and overlaid at the top end of
                // the media in onLayout.
                val adChoices = AdChoicesView(context, this.adItem.facebookNativeAd, true)
                choicesContainer.addView(adChoices as View)
                choicesContainer.visibility = View.VISIBLE

                facebookMediaView.apply {
                    visibility = View.VISIBLE
                    setNativeAd(this@ConstructedNativeAdView.adItem.facebookNativeAd)
                }
                aspectRatio = facebookImage.aspectRatio()
            } else if (isDfp) {
                advertiserView.setTextOrHide(displayName)

                val unifiedNativeAd = this.adItem.dfpUnifiedNativeAd
                if (unifiedNativeAd != null) {
                    val controller = unifiedNativeAd.videoController
                    // Video content makes the wrapper visible and uses the controller's ratio; a
                    // ratio of 0 falls back to 1.77 through imageOrVideoAspectRatio.
                    if (controller.hasVideoContent()) {
                        hasVideo = true
                        bindVideoController(controller)
                        dfpWrapperView.visibility = View.VISIBLE
                        aspectRatio = controller.aspectRatio
                    } else {
                        // Without video, the wrapper shows only if the content item has an image.
                        // Otherwise aspectRatio keeps whatever value it held before.
                        facebookImage?.let { image ->
                            with(dfpWrapperView) { visibility = View.VISIBLE }
                            aspectRatio = image.aspectRatio()
                        }
                    }

                    val icon = unifiedNativeAd.icon
                    if (icon != null) {
                        with(iconView) {
                            // The advertiser icon is loaded circular; iconView becomes visible
                            // only when the ad supplies an icon.
                            ImageLoader.with(context).circular().load(icon.uri.toString()).into(this)
                            visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                publisherView.setTextOrHide(displayName)
                // The plain form loads the content image into imageView with a gray placeholder.
                facebookImage?.let { image ->
                    with(imageView) {
                        visibility = View.VISIBLE
                        ImageLoader.with(context).imageRequest()
                                .placeholder(R.drawable.light_gray_box)
                                .load(image)
                                .into(this)
                    }
                    aspectRatio = image.aspectRatio()
                }
            }
        }
    }

    /**
     * Wraps this view in a new UnifiedNativeAdView and registers the headline, call to action,
     * body and advertiser views. The media and icon views are registered only if setItem already
     * made them visible. addView fails if this view already has a parent.
     */
    fun createNativeAdContainer(): UnifiedNativeAdView {
        nativeAdView = UnifiedNativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(spacing, spacing, spacing, spacing)
            // Always starts light, whatever the current inverted state.
            setBackgroundColor(context.getColorCompat(R.color.background_light))
            addView(this@ConstructedNativeAdView)
            headlineView = this@ConstructedNativeAdView.headlineView
            callToActionView = this@ConstructedNativeAdView.callToActionView
            bodyView = this@ConstructedNativeAdView.bodyView

            if (dfpWrapperView.visibility == VISIBLE) {
                mediaView = dfpMediaView
            }

            advertiserView = this@ConstructedNativeAdView.advertiserView

            if (this@ConstructedNativeAdView.iconView.visibility == VISIBLE) {
                iconView = this@ConstructedNativeAdView.iconView
            }
        }
        // Each call replaces the stored container with the new one it returns.
        return nativeAdView!!
    }

    fun asFloater(): FloaterView<ConstructedNativeAdView> {
        val self = this
        // The container, if any, is captured when asFloater is called, so call it after
        // createNativeAdContainer.
        val floaterView = nativeAdView ?: this
        return object : FloaterView<ConstructedNativeAdView> {
            override val view: View
                get() = floaterView

            override val contentView: ConstructedNativeAdView
                get() = self

            /**
             * Read live, so the value follows the latest onMeasure; it is 0 before the first
             * measure.
             */
            override val collapseDistance: Int
                get() = self.collapseDistance

            /**
             * The host's progress, from 0 (expanded) to 1 (collapsed), drives applyOffset
             * directly.
             */
            override fun setCollapseProgress(progress: Float) {
                self.applyOffset(progress)
            }

            override fun setOnFloaterDismissListener(actionListener: ActionListener?) {
                self.floaterDismissListener = actionListener
            }
        }
    }

    /**
     * Set by onMeasure and used by onLayout as the top where the collapsed video is pinned.
     */
    private var collapseDistance = 0

    /**
     * Heights are summed from the headline, the icon/advertiser/promoted/call-to-action row, the
     * publisher, the media and the body. The measure order differs from the layout order, which
     * puts the media first and pins the row to the bottom.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val availableWidth = widthSize - paddingLeft - paddingRight
        val availableHeight = heightSize - paddingTop - paddingBottom

        // These children overlay the media, so they are measured but add nothing to the height.
        choicesContainer.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(muteButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)

        var headerHeight = 0

        measureChildWithMargins(headlineView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        headerHeight += headlineView.heightWithMargins

        measureChildWithMargins(iconView, widthMeasureSpec, 0, heightMeasureSpec, headerHeight)
        measureChildWithMargins(callToActionView, widthMeasureSpec, 0, heightMeasureSpec, headerHeight)
        // The icon and call to action take their own widths first, and the advertiser and promoted
        // texts get the rest of the width.
        val midWidth = iconView.widthWithMargins + callToActionView.widthWithMargins
        measureChildWithMargins(advertiserView, widthMeasureSpec, midWidth, heightMeasureSpec, headerHeight)
        measureChildWithMargins(promotedView, widthMeasureSpec, midWidth, heightMeasureSpec, headerHeight)

        // The row is as tall as its tallest part. Example: icon 40, advertiser 20 plus promoted 16
        // = 36, call to action 32, so the row is 40.
        headerHeight += max(iconView.heightWithMargins,
                max(advertiserView.heightWithMargins + promotedView.heightWithMargins,
                        callToActionView.heightWithMargins))
        publisherView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
        headerHeight += publisherView.heightWithMargins

        // image measuring/sizing
        val imageOrVideoHeight = (availableWidth / imageOrVideoAspectRatio).roundToInt()
        // With no height limit the media gets its natural height; otherwise it is capped by the
        // space left below the header.
        val imageOrVideoHeightSpec = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            imageOrVideoHeight
        } else {
            0 + min(availableHeight - headerHeight, imageOrVideoHeight)
        }

        // AT_MOST lets the media view come out shorter than the target, while the width is forced
        // to the full content width.
        val childHeightSpec = MeasureSpec.makeMeasureSpec(imageOrVideoHeightSpec, MeasureSpec.AT_MOST)
        val childWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY)
        imageOrVideoView.measure(childWidthSpec, childHeightSpec)


        var bodyHeight = 0
        // From here on headerHeight includes the media, so the body check below sees only the
        // leftover space.
        headerHeight += imageOrVideoView.heightWithMargins
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            bodyView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
            bodyHeight += bodyView.heightWithMargins
        } else {
            // trim the body view down if the image height crushes it
            val lp = bodyView.layoutParams as MarginLayoutParams
            val remainingHeight = availableHeight - headerHeight
            // Integer division gives whole lines. Example: 130px left, 10px of margins and a 40px
            // line give 3 lines; with 45px left, 35 / 40 = 0 and the body is hidden.
            val linesInRemainingHeight = (remainingHeight - lp.topMargin - lp.bottomMargin) / bodyView.lineHeight
            // if < 1 line left,
            if (linesInRemainingHeight < 1) {
                // just give up
                bodyView.visibility = GONE
            } else {
                bodyView.maxLines = linesInRemainingHeight
                measureChildWithMargins(bodyView, widthMeasureSpec, 0, heightMeasureSpec, headerHeight)
                bodyHeight += bodyView.heightWithMargins
            }
        }

        // The dismiss view is measured for onLayout but adds nothing to the height; it sits over
        // the content at the pinned position.
        dismissView.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)

        val measuredHeight = resolveSize(headerHeight + bodyHeight + paddingTop + paddingBottom, heightMeasureSpec)

        // Example: a height of 900 and a 524px wrapper give 900 - 262 = 638, the top at which the
        // half-size collapsed video rests.
        collapseDistance = measuredHeight - (dfpWrapperView.measuredHeight * 0.5f).toInt()

        // shared animation values
        with(dfpWrapperView) {
            pivotX = 0f
            pivotY = 0f
        }

        with(callToActionView) {
            pivotX = callToActionView.width.toFloat()
            pivotY = callToActionView.height.toFloat()
        }

        with(promotedView) {
            pivotX = promotedView.width.toFloat()
            pivotY = promotedView.height / 2f
        }

        setMeasuredDimension(widthSize, measuredHeight)
    }

    /**
     * Places the media at the top, then the headline, publisher and body, and pins the icon row to
     * the bottom edge. It also stores every collapse target that applyOffset reads.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var currentTop = paddingTop
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val totalWidth = right - left
        val width = totalWidth - paddingRight
        val remainingHeight = bottom - top
        val maxBottom = contentHeightOf(remainingHeight)

        // The AdChoices overlay sits at the top end without advancing currentTop, so the media
        // starts at the same top.
        choicesContainer.layoutVerticalTop(currentTop, paddingLeft, width, Gravity.END)
        currentTop += imageOrVideoView.layoutVerticalTop(currentTop, paddingLeft, width, Gravity.CENTER_HORIZONTAL)

        // Play sits at the bottom start of the media, and mute sits to its right.
        playButton.layoutVerticalBottom(imageOrVideoView.bottom,
                imageOrVideoView.left, imageOrVideoView.right, Gravity.START)
        muteButton.layoutVerticalBottom(imageOrVideoView.bottom,
                playButton.right, imageOrVideoView.right, Gravity.START)

        currentTop += headlineView.layoutVerticalTop(currentTop, paddingLeft, width, Gravity.START)
        currentTop += publisherView.layoutVerticalTop(currentTop, paddingLeft, width, Gravity.START)
        bodyView.layoutVerticalTop(currentTop, paddingLeft, width, Gravity.START)

        // Same row height formula as onMeasure, so the row ends exactly at maxBottom.
        val topHeight = max(iconView.heightWithMargins,
                max(advertiserView.heightWithMargins + promotedView.heightWithMargins,
                        callToActionView.heightWithMargins))
        currentTop = maxBottom - topHeight
        // In RTL the icon starts from the right edge and the text flows leftward from it.
        val currentLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) width else paddingLeft
        val textLeft = currentLeft + iconView.layoutHorizontalReversed(currentLeft, currentTop, maxBottom,
                gravity = Gravity.CENTER_VERTICAL, isRtl = layoutDirection == LAYOUT_DIRECTION_RTL)

        // Half the spare row height goes above the advertiser and half below the promoted text,
        // centering the pair. Example: row 40, texts 20 + 16, so 2px each.
        advertiserView.layoutHorizontalReversed(textLeft, currentTop + ((topHeight - advertiserView.heightWithMargins - promotedView.heightWithMargins) / 2),
                maxBottom, gravity = Gravity.TOP, isRtl = layoutDirection == LAYOUT_DIRECTION_RTL)
        promotedView.layoutHorizontalReversed(textLeft, currentTop, maxBottom - ((topHeight - advertiserView.heightWithMargins - promotedView.heightWithMargins) / 2),
                gravity = Gravity.BOTTOM, isRtl = layoutDirection == LAYOUT_DIRECTION_RTL)
        // The call to action sits at the end edge, vertically centered in the row.
        callToActionView.layoutHorizontal(if (layoutDirection == LAYOUT_DIRECTION_RTL) paddingLeft else width, currentTop, maxBottom,
                gravity = Gravity.CENTER_VERTICAL, isRtl = layoutDirection == LAYOUT_DIRECTION_RTL)

        val videoPinnedTop = collapseDistance
        // Distance the media must move down for its top to reach the pinned collapse top.
        val translatedDiff = videoPinnedTop - dfpWrapperView.top
        val minDismissHeight = Math.max(promotedView.height, dismissView.height)
        // Right-aligned and vertically centered in a band as tall as the taller of the promoted
        // text and the dismiss view.
        dismissView.layoutVerticalTop(videoPinnedTop + ((minDismissHeight - dismissView.height) / 2), paddingLeft, width, Gravity.RIGHT)

        // shared animation values
        imageTranslationY = translatedDiff.toFloat()
        // The call to action moves down by this amount past half progress, so its bottom meets the
        // bottom of the view.
        editBottomOffset = (remainingHeight - callToActionView.bottom).toFloat()

        // Space beside the half-width collapsed video. Example: total 1080 with a 1000 wrapper
        // gives 1080 - 500 - 16 = 564; a 600px call to action scales to 0.94.
        val promotedHBound = (totalWidth - dfpWrapperView.width * 0.5f - spacing)
        ctaScale = if (promotedHBound < callToActionView.width) promotedHBound / callToActionView.width else 1f

        // These move the promoted text so its right edge sits one spacing left of the dismiss
        // view, centered in the same band.
        titleTranslationX = dismissView.left - spacing - promotedView.right.toFloat()
        titleTranslationY = videoPinnedTop + ((minDismissHeight - promotedView.height) / 2) - promotedView.top.toFloat()
        // The promoted text shrinks only if it is wider than the gap between the half-width video
        // and the dismiss view.
        val promotedBound = (dismissView.left - spacing - dfpWrapperView.width * 0.5f - spacing)
        promotedScale = if (promotedBound < promotedView.width) promotedBound / promotedView.width else 1f

        // The video moves down by imageTranslationY, but its top-left-pivot shrink raises its
        // bottom by half its height, so the buttons travel by the difference.
        playButtonOffset = imageTranslationY - dfpWrapperView.height * 0.5f
    }

    /**
     * Bottom limit for children, excluding the bottom padding.
     */
    private fun contentHeightOf(totalHeight: Int): Int {
        return totalHeight - paddingBottom
    }

    private fun bindVideoController(videoController: VideoController) {
        // Play and mute buttons are shown and wired only when the ad allows custom controls; the
        // lifecycle callbacks are bound either way.
        if (videoController.isCustomControlsEnabled) {
            with(muteButton) {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The icon is chosen from the state before the toggle: a muted video shows
                    // sound-on, then is unmuted.
                    setImageDrawable(context.getDrawableOrThrow(
                            if (videoController.isMuted) R.drawable.ic_sound_on else R.drawable.ic_sound_off))
                    videoController.mute(!videoController.isMuted)
                }
            }
            with(playButton) {
                visibility = View.VISIBLE
                setOnClickListener {
                    if (videoPlaying) {
                        videoController.pause()
                    } else {
                        videoController.play()
                    }
                }
            }
        }

        // These callbacks keep videoPlaying and the play icon in step with the controller, whether
        // the change came from a tap or from the SDK.
        videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(context.getDrawableOrThrow(R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(context.getDrawableOrThrow(R.drawable.ic_pause))
                super.onVideoPlay()
            }

            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(context.getDrawableOrThrow(R.drawable.ic_play))
                // A finished video fires the floater dismiss listener, just as a tap on the
                // dismiss view does.
                floaterDismissListener?.onAction()
                super.onVideoEnd()
            }
        })
    }

    /**
     * Ensures each registration is paired with exactly one unregistration across attach and detach
     * cycles.
     */
    private var nativeAdAttached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!nativeAdAttached) {
            val fbNativeAd = adItem.facebookNativeAd
            if (fbNativeAd != null) {
                // Hands this whole view to the Facebook ad for interaction tracking.
                fbNativeAd.registerViewForInteraction(this)
            }
            nativeAdAttached = true
        }
    }

    override fun onDetachedFromWindow() {
        if (nativeAdAttached) {
            val fbNativeAd = adItem.facebookNativeAd
            if (fbNativeAd != null) {
                fbNativeAd.unregisterView()
            }
            nativeAdAttached = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * Targets written by onLayout and read by applyOffset; currentOffset lets repeated equal
     * progress values return early.
     */
    private var currentOffset = 0f
    private var imageTranslationY = 0f
    private var editBottomOffset = 0f
    private var ctaScale = 1f
    private var titleTranslationX = 0f
    private var titleTranslationY = 0f
    private var promotedScale = 1f
    private var playButtonOffset = 0f

    /**
     * Toggled through test; it calls onStarted when visibility begins and onStopped with the
     * elapsed duration when it ends.
     */
    private val impressionTracker = ToggleDurationTracker(this)

    override fun onStarted() {
        // Starts as true, so the first onStarted plays the video when resuming is allowed. The
        // flag is then cleared, and only onStopped on a playing video sets it again.
        if (shouldResumeVideo && canResumeVideo) {
            adItem.dfpUnifiedNativeAd?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    var shouldResumeVideo = true

    /**
     * Pauses only when resuming is allowed. Viewed metrics are logged only if setItem bound a
     * content item carrying them.
     */
    override fun onStopped(duration: Long) {
        if (canResumeVideo) {
            adItem.dfpUnifiedNativeAd?.videoController?.pause()

            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }

        if (::contentItem.isInitialized) contentItem.adMetricValues?.viewed?.let { viewedMetrics ->
            FLAdManager.logAdMetricValues(viewedMetrics, duration, null, null, false)
        }

        onSessionEnded()
    }

    /**
     * The factory overwrites it from its resumes argument, which defaults to false.
     */
    private var canResumeVideo = true

    /**
     * An offset of 0 is fully expanded and 1 is fully collapsed; repeated equal values return
     * early.
     */
    private fun applyOffset(offset: Float) {
        if (currentOffset == offset) {
            return
        }

        currentOffset = offset

        // central macro values that get used repeatedly
        val cubedOffset = offset.lerp(1f, 0.5f)
        // Expanded-only views fade out over the first tenth of progress and the dismiss view fades
        // in over the last tenth. Example: 0.05 gives inverseHalfOutStart 0.5, and 0.95 gives
        // fineInEnd 0.5.
        val halfOutStart = offset.coerceAtMost(0.1f).inverseLerp(0f, 0.1f)
        val inverseHalfOutStart = 1f - halfOutStart
        val fineInEnd = offset.coerceAtLeast(0.9f).inverseLerp(0.9f, 1f)
        // The promoted text and call to action are visible only at the ends and fully transparent
        // between 0.1 and 0.9, which hides their jump at 0.5.
        val alpha = when {
            offset in 0f..0.1f -> inverseHalfOutStart
            offset in 0.9f..1f -> fineInEnd
            else -> 0f
        }

        // media
        with(dfpWrapperView) {
            scaleX = cubedOffset
            scaleY = cubedOffset
            // Translation grows linearly, so at full collapse the media top reaches the pinned
            // top.
            translationY = imageTranslationY * offset
        }

        setViewAlpha(headlineView, inverseHalfOutStart)
        setViewAlpha(publisherView, inverseHalfOutStart)
        setViewAlpha(bodyView, inverseHalfOutStart)
        setViewAlpha(iconView, inverseHalfOutStart)
        setViewAlpha(advertiserView, inverseHalfOutStart)

        with(promotedView) {
            // These snap between positions at 0.5 instead of moving gradually, while alpha is 0.
            translationX = if (offset > 0.5f) titleTranslationX else 0f
            translationY = if (offset > 0.5f) titleTranslationY else 0f
            scaleX = if (offset > 0.5f) promotedScale else 1f
            scaleY = if (offset > 0.5f) promotedScale else 1f
            this.alpha = alpha
        }

        with(callToActionView) {
            // GONE views are skipped so that hidden views stay untouched.
            if (visibility != GONE) {
                translationY = if (offset > 0.5f) editBottomOffset else 0f
                scaleX = ctaScale
                scaleY = ctaScale
                this.alpha = alpha
            }
        }

        with(playButton) {
            if (visibility != GONE) {
                translationY = playButtonOffset * offset
            }
        }

        with(muteButton) {
            if (visibility != GONE) {
                translationY = playButtonOffset * offset
            }
        }

        setViewAlpha(dismissView, fineInEnd)
    }

    /**
     * Never changes a GONE view. Fully transparent views become INVISIBLE and so receive no
     * touches.
     */
    private fun setViewAlpha(view: View, alpha: Float) {
        if (view.visibility != GONE) {
            view.alpha = alpha
            with(view) { visibility = if (alpha == 0f) INVISIBLE else VISIBLE }
        }
    }

    /**
     * Forwards each visibility value to the impression tracker and the page-offset hook, and
     * returns it unchanged.
     */
    override fun test(value: Boolean): Boolean {
        impressionTracker.test(value)
        onPageOffsetChanged(value)
        return value
    }

    /**
     * A hook set by the host; it receives each value passed to test.
     */
    var onPageOffsetChanged = { _: Boolean ->
        // no op
    }

    /**
     * Hooks set by the host, called at the end of onStarted and onStopped.
     */
    var onSessionBegun = {
        // no op
    }

    var onSessionEnded = {
        // no op
    }

    companion object Factory {
        /**
         * feedOveride caps media height at the width through minAspectRatio 1.0, and resumes
         * decides whether tracking pauses and resumes the video.
         */
        fun create(context: Context, feedOveride: Boolean = true, resumes: Boolean = false): ConstructedNativeAdView {
            return ConstructedNativeAdView(context)
                    .apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                        if (feedOveride) {
                            minAspectRatio = 1.0f
                        }

                        canResumeVideo = resumes
                    }
        }
    }
}
