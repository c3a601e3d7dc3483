/*
 * Renders one square table-of-contents tile for a Section. The tile shows a title and either a
 * service-colored background with a sign-in subtitle or a cover image, plus a spinner while the
 * section fetches. Assigning section fills the views through updateContent. Once the tile is
 * attached to a window, section events show or hide the spinner and re-run updateContent when a
 * fetch ends or fails. Hovering over a tile without a subtitle inflates a stub of headline views
 * once, loads the section's items on the main dispatcher, and shows up to three cover titles over
 * a tinted overlay; leaving hover fades the overlay and detaching hides it.
 */
package flipboard.gui.personal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bind
import flipboard.gui.section.SectionCoverUtils.getCoverTitle
import flipboard.gui.section.SectionCoverUtils.getGradientBackground
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.SectionEvent
import flipboard.service.Section.SectionEvent.FetchError
import flipboard.service.Section.SectionEvent.FetchEnded
import flipboard.service.Section.SectionEvent.FetchTriggered
import flipboard.service.awaitItems
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColor
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageLoader
import flipboard.util.bindTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rx.functions.Action1

/**
 * A tile in the grid of table of contents items.
 */
class TocGridTile : FrameLayout {
    /**
     * Assigning null stores it but leaves the shown content and spinner as they were. A non-null
     * section redraws the tile at once and shows the spinner only if that section is already
     * updating.
     */
    var section: Section? = null
        set(section) {
            field = section
            if (section != null) {
                updateContent(section)
                spinnerView.visibility = if (section.isUpdating) View.VISIBLE else View.GONE
            }
        }
    private val titleTextView: TextView by bind(Resources2.Id.toc_grid_tile_title)
    val imageView: FLMediaView by bind(Resources2.Id.toc_grid_tile_image)
    private val subtitleTextView: FLStaticTextView by bind(Resources2.Id.toc_grid_tile_subtitle)
    private val gradientOverlayView: View by bind(Resources2.Id.toc_grid_tile_gradient_overlay)
    private val spinnerView: ProgressBar by bind(Resources2.Id.toc_grid_tile_spinner)
    /**
     * Drawable resource used as the placeholder in the image branch of updateContent. It is read
     * when section is assigned, so it has to be set before that.
     */
    var placeholderResId = 0
    private val hoverViewsStub: ViewStub by bind(Resources2.Id.toc_grid_tile_hover_views_stub)
    /**
     * Created on first hover from hoverViewsStub and then kept, because a ViewStub can be inflated
     * only once.
     */
    private var hoverViews: HoverViews? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        gradientOverlayView.background = getGradientBackground(
                getColor(context, Resources2.ColorRes.gradient_base), 8, 48)
        // The spinner is tinted white only on Lollipop and later; older versions keep the
        // drawable's own color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val spinnerDrawable = spinnerView.indeterminateDrawable
            spinnerDrawable.setColorFilter(ColorUtils.colorFilter(Color.WHITE))
        }
    }

    /**
     * The incoming height spec is ignored and replaced by an exact spec of the width's size, so
     * the tile is square: a 300px-wide cell is measured 300px tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, widthMeasureSpec2: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }

    /**
     * Subscribes only if section was set before attachment. Events arrive on the main thread, go
     * to SectionEventListener, and the chain is bound to this view with bindTo.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        if (section != null) {
            val observable = section.changeSubject.events()
            observable.observeOnMain()
                    .doOnNext(SectionEventListener(section, this))
                    .bindTo(this)
                    .subscribe(EmptySubscriber())
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides the hover overlay at once, without the fade, so it is not left showing while
        // detached.
        hoverViews?.hide()
    }

    /**
     * If the section's remoteId names a configured service the user has not hidden, the tile shows
     * the service color and a sign-in subtitle. Otherwise it clears the background and shows the
     * placeholder, then tries in order a briefing image, the cover item's image, or the cover
     * title as the subtitle.
     */
    private fun updateContent(section: Section) {
        // Clears the image first so a previously shown image does not linger when the new section
        // takes another branch.
        imageView.reset()
        val sectionTitle = section.remoteId
        val title = section.displayTitle
        // Topic titles get a hashtag prefix; a null title stays null.
        titleTextView.text = if (section.isTopic) title?.let { FeedTextFormatter.prefixWithHashtag(it) } else title
        if (FlipboardManager.instance.hasConfigService(sectionTitle) && !FlipboardManager.instance.user.isServiceHidden(sectionTitle)) {
            gradientOverlayView.visibility = View.VISIBLE
            val service = FlipboardManager.instance.findService(section.remoteId)
            val tileColor = service.tocServiceTileColor
            // tocServiceTileColor holds hex digits without the leading '#', which is added here
            // before parsing.
            val color = if (tileColor != null) Color.parseColor("#$tileColor") else getColor(context, Resources2.ColorRes.no_content_tile_background)
            setBackgroundColor(color)
            subtitleTextView.text = service.tocSignInText() ?: context.getString(Resources2.StringRes.toc_sign_in_button_description)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            gradientOverlayView.visibility = View.INVISIBLE
            // Cleared so a service color set by an earlier call does not remain behind the image.
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE
            val defaultDrawable: Drawable = getDrawableOrThrow(context, placeholderResId)
            val coverItem = section.tocItem
            imageView.setDrawable(defaultDrawable)
            val briefingSectionImageUrl = section.meta2.briefingSectionImageUrl
            if (FlipboardManager.instance.inBriefing && FlipboardManager.instance.user.canShowBriefing() && briefingSectionImageUrl != null) {
                // In both image loads the gradient overlay turns visible only when an image is
                // delivered; until then it stays invisible over the placeholder.
                ImageLoader.with(context)
                        .loadUrl(briefingSectionImageUrl)
                        .placeholder(defaultDrawable)
                        .into(imageView)
                        .bindTo(this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(EmptySubscriber())
            } else if (coverItem != null) {
                val image = coverItem.availableImage
                if (image != null) {
                    ImageLoader.with(context)
                            .loadImage(image)
                            .placeholder(defaultDrawable)
                            .into(imageView)
                            .bindTo(this)
                            .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                            .subscribe(EmptySubscriber())
                } else {
                    // With no image the cover title becomes the subtitle, and a visible subtitle
                    // also turns off hover headlines in onHoverChanged.
                    subtitleTextView.text = getCoverTitle(coverItem)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                // Setting isHovered makes the framework call onHoverChanged whenever the hover
                // state actually changes.
                isHovered = true
                true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                true
            }
            else -> super.onHoverEvent(event)
        }
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            val section = section
            // Headlines are offered only when no subtitle is showing.
            if (section != null && subtitleTextView.visibility != View.VISIBLE) {
                val hoverViews = hoverViews ?: HoverViews(hoverViewsStub.inflate())
                        .also { hoverViews = it }
                // This scope is not tied to the view's lifecycle, which is why the tile's state is
                // checked again after awaitItems returns.
                CoroutineScope(Dispatchers.Main).launch {
                    val hoverTitles = section.awaitItems().asSequence()
                            .map { item ->
                                val itemToUse = if (item.isGroup && item.items != null) {
                                    // A group uses its first child's title and falls back to the
                                    // group itself if the child list is empty.
                                    item.items!!.getOrNull(0) ?: item
                                } else item
                                getCoverTitle(itemToUse) ?: ""
                            }
                            .filter { it.isNotBlank() }
                            .take(hoverViews.views.size)
                            .toList()
                    // The layout may have changed while items loaded. A subtitle that is now
                    // visible hides the overlay. Titles are shown only if the tile is still
                    // hovered and still holds the same section; otherwise nothing is done.
                    when {
                        subtitleTextView.visibility == View.VISIBLE -> hoverViews.hide()
                        isHovered && section == this@TocGridTile.section -> {
                            // Tint the overlay with the item's first dominant color, each channel capped at 128
                            val overlayColor = section.tocItem
                                    ?.availableImage
                                    ?.dominantColors
                                    ?.getOrNull(0)
                                    ?.run {
                                        // For a dominant color of 0xFF3366, red 255 is capped to
                                        // 128, green is 0x33 = 51 and blue is 0x66 = 102, giving
                                        // argb(150, 128, 51, 102).
                                        val red: Int = ((0xFF0000 and this) shr 16).coerceAtMost(128)
                                        val green: Int = ((0x00FF00 and this) shr 8).coerceAtMost(128)
                                        val blue: Int = (0x0000FF and this).coerceAtMost(128)
                                        Color.argb(150, red, green, blue)
                                    }
                                    ?: getColor(context, Resources2.ColorRes.translucent_black_60)
                            hoverViews.showTitles(hoverTitles, overlayColor)
                        }
                    }
                }
            }
        } else hoverViews?.fadeOut()
    }

    /**
     * Receives events from the section's change stream and keeps the spinner and content of one
     * tile in step with fetches.
     */
    private class SectionEventListener(private val section: Section, private val tile: TocGridTile) : Action1<Any?> {
        override fun call(o: Any?) {
            handleEvent(o as SectionEvent)
        }

        private fun handleEvent(e: SectionEvent) {
            // A triggered fetch shows the spinner. An ended or failed fetch hides it and redraws
            // the content, and other events are ignored.
            if (e is FetchTriggered) {
                tile.spinnerView.visibility = View.VISIBLE
            } else if (e is FetchEnded || e is FetchError) {
                tile.spinnerView.visibility = View.GONE
                tile.updateContent(section)
            }
        }
    }

    private class HoverViews(private val hoverView: View) {
        val views: Array<FLStaticTextView> = arrayOf<FLStaticTextView>(
                hoverView.findViewById(Resources2.Id.toc_grid_tile_hover_title_1),
                hoverView.findViewById(Resources2.Id.toc_grid_tile_hover_title_2),
                hoverView.findViewById(Resources2.Id.toc_grid_tile_hover_title_3)
        )

        /**
         * Fills the first titles.size views and hides the rest. With two titles, views one and two
         * show text and view three is GONE.
         */
        fun showTitles(titles: List<String>, color: Int) {
            val titlesSize: Int = titles.size
            for (index in views.indices) {
                views[index].apply {
                    // If we have enough titles to fill this view, show it
                    if (index < titlesSize) {
                        visibility = View.VISIBLE
                        text = titles[index]
                    }
                    // Otherwise, hide it
                    else {
                        visibility = View.GONE
                    }
                }
            }
            hoverView.apply {
                visibility = View.VISIBLE
                setBackgroundColor(color)
                // Fades in over 200ms from the current alpha. Because hide sets alpha to 0, a
                // later show always starts from transparent.
                animate().alpha(1f).setDuration(200).withLayer().start()
            }
        }

        fun fadeOut() {
            // Leaves the view VISIBLE at alpha 0, so the next showTitles fades it back in from
            // there.
            hoverView.animate().alpha(0f).setDuration(200).withLayer().start()
        }

        fun hide() {
            // Hides the overlay at once and resets alpha so the next showTitles starts its fade
            // from zero.
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }
}
