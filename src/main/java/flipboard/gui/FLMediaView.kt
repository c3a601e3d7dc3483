/*
 * Shows one piece of media: either an image in a lazily created ImageView or video through a
 * VideoPlayerController. It can also show a busy indicator for download progress and a download
 * button for on-demand loading. When setMediaSize has given a nonzero size, onMeasure sizes the
 * view from that source size and the parent's constraints and fits the image and video inside it;
 * otherwise plain FrameLayout measuring applies. The active value passed to test starts or stops
 * an animated drawable and is forwarded to the video component, while flip-start events stop that
 * animation. Children are created on first use and are only hidden, never removed, by reset, so an
 * instance can be rebound.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.app.flipping.FlipUtil
import flipboard.resources.Resources2
import flipboard.toolbox.events.LifecycleBindings
import flipboard.toolbox.listeners.Predicate
import flipboard.util.ImageLoader
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * Implements Predicate so callers can switch the media active or inactive through test.
 */
class FLMediaView : FrameLayout, View.OnClickListener, Predicate {

    /**
     * Whether this view's media is currently active.
     */
    var isActive = false
        private set
    /**
     * Set on attach; subscribeToFlip subscribes only while it is true.
     */
    private var attached = false
    /**
     * Source media size; onMeasure uses its own sizing only when both values are above zero, and
     * reset sets them back to zero.
     */
    private var mediaWidth: Int = 0
    private var mediaHeight: Int = 0
    private var imageView: ImageView? = null
    private var busyView: FLBusyView? = null
    private var loadView: FLChameleonImageView? = null
    /**
     * Pending request for the download button, cleared once the button is tapped or the view is
     * reset.
     */
    private var onDemandLoader: ImageLoader.ImageRequest? = null
    private var videoComponent: VideoPlayerController? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mediaWidth > 0 && mediaHeight > 0) {
            // Constraints:
            //  1) image/child display size must fit within width/height, if those are not EXACTLY measured
            //  2) image/child display aspect ratio must match that of the source image
            var imageWidth: Int
            var imageHeight: Int
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                // Width is exactly specified
                imageWidth = MeasureSpec.getSize(widthMeasureSpec)
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    // Width and height exactly specified - that's what we get, because of the requirements
                    imageHeight = MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    // Width is exactly specified. Height is unspecified or maximum.
                    // Height is just width * ratio, clamped to maximum if any
                    imageHeight = imageWidth * mediaHeight / mediaWidth
                    // Example: media 400x300 with an exact width of 200 gives 200 * 300 / 400 =
                    // 150, and an AT_MOST height of 100 then clamps it to 100; integer division
                    // truncates.
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        imageHeight = Math.min(imageHeight, MeasureSpec.getSize(heightMeasureSpec))
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                // Height is exactly specified
                imageHeight = MeasureSpec.getSize(heightMeasureSpec)
                // Mirror of the width case: media 400x300 with an exact height of 150 gives 150 *
                // 400 / 300 = 200, which is then clamped to any AT_MOST width.
                imageWidth = imageHeight * mediaWidth / mediaHeight
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    imageWidth = Math.min(imageWidth, MeasureSpec.getSize(widthMeasureSpec))
                }
            } else {
                // Width and height are unspecified or maximum.
                // Width and height are just the media width and height, clamped to maximums if any
                imageWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    // With no exact side, the source size is used and each side is clamped on its
                    // own; 400x300 under AT_MOST 200x200 becomes 200x200.
                    Math.min(mediaWidth, MeasureSpec.getSize(widthMeasureSpec))
                } else {
                    mediaWidth
                }
                imageHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    Math.min(mediaHeight, MeasureSpec.getSize(heightMeasureSpec))
                } else {
                    mediaHeight
                }
            }

            val imageViewMeasuredWidthSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY)
            val imageViewMeasuredHeightSpec = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)

            imageView?.measure(imageViewMeasuredWidthSpec, imageViewMeasuredHeightSpec)

            // We lay out the video view (if any) as though it had to fit within the image bounds.
            val videoWidthMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST)
            val videoHeightMeasureSpec = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST)
            // AT_MOST specs let the video come out smaller than the image box, but never larger.
            videoComponent?.measureViews(videoWidthMeasureSpec, videoHeightMeasureSpec)

            // Dummy measure calls for other children
            val busyView = busyView
            if (busyView != null) {
                // Busy and load views are measured against the parent's own specs and are centered
                // by their layout params; neither affects this view's size.
                measureChild(busyView, widthMeasureSpec, heightMeasureSpec)
            }
            val loadView = loadView
            if (loadView != null) {
                measureChild(loadView, widthMeasureSpec, heightMeasureSpec)
            }

            setMeasuredDimension(imageWidth, imageHeight)
        } else {
            // Without a known media size, FrameLayout measures all children as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun getOrCreateBusyView(): FLBusyView {
        var busyView = busyView
        if (busyView == null) {
            // Created on the first in-range progress update and centered at a fixed square size
            // taken from the toolbar busy-view dimension.
            busyView = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large)
            this.busyView = busyView
            val circleSize = resources.getDimensionPixelSize(Resources2.Dimen.fltoolbar_busyview_size)
            busyView.layoutParams = FrameLayout.LayoutParams(circleSize, circleSize, Gravity.CENTER)
            addView(busyView)
        }
        return busyView
    }

    private fun getOrCreateLoadView(): View {
        var loadView = loadView
        if (loadView != null) return loadView

        loadView = FLChameleonImageView(context)
        this.loadView = loadView
        loadView.setImageResource(Resources2.DrawableRes.icon_download)
        // White normally, light gray when pressed, via FLChameleonImageView.setColors; taps go to
        // onClick.
        loadView.setColors(ContextCompat.getColor(context, Resources2.ColorRes.white),
                ContextCompat.getColor(context, Resources2.ColorRes.gray_light))
        loadView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        loadView.setOnClickListener(this)
        // FrameLayout draws later children on top, so the button sits above children added before
        // it.
        addView(loadView)
        return loadView
    }

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    fun getDrawable(): Drawable? {
        return imageView?.drawable
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        // Routes to the video component when one exists; the image view gets the scale type only
        // when no video component has been created.
        videoComponent?.run { setScaleType(scaleType) }
                ?: getOrCreateImageView().setScaleType(scaleType)
    }

    fun setMediaSize(width: Int, height: Int) {
        mediaWidth = width
        mediaHeight = height
    }

    /**
     * Clears content and hides the helper views but keeps every child attached; the zero media
     * size sends onMeasure back to FrameLayout measuring.
     */
    fun reset() {
        imageView?.setImageDrawable(null)
        videoComponent?.unbind()

        busyView?.visibility = View.INVISIBLE
        onDemandLoader = null
        loadView?.visibility = View.INVISIBLE
        mediaWidth = 0
        mediaHeight = 0
    }

    /**
     * Same as setImageResource despite the name.
     */
    fun setBitmap(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    fun setBitmap(bitmap: Bitmap) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    /**
     * Adds the image view on first request with CENTER_CROP as the default scale type; its drawing
     * order among children depends on when that first request happens.
     */
    fun getOrCreateImageView(): ImageView {
        var imageView = imageView
        if (imageView == null) {
            imageView = ImageView(context)
            this.imageView = imageView
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
            addView(imageView)
        }
        return imageView
    }

    /**
     * Only records the flag; unlike test, it neither starts or stops an animation nor notifies the
     * video component.
     */
    fun setActive(active: Boolean) {
        this.isActive = active
    }

    fun getVideoComponent(): VideoPlayerController {
        var videoComponent = videoComponent
        if (videoComponent == null) {
            // VideoPlayerController.create receives this view and runs at most once per instance;
            // later calls return the same controller.
            videoComponent = VideoPlayerController.create(this)
            this.videoComponent = videoComponent
        }
        return videoComponent
    }

    override fun setForeground(d: Drawable?) {
        super.setForeground(d)
    }

    /**
     * Predicate entry point: sets isActive, starts or stops an Animatable image drawable to match,
     * passes the value to any video component, and returns it unchanged.
     */
    override fun test(value: Boolean): Boolean {
        this.isActive = value
        // if drawable is an animatable, then play or pause the animation
        val drawable = imageView?.drawable
        if (drawable != null && drawable is Animatable) {
            val animatable = drawable as Animatable?
            if (value) {
                animatable!!.start()
            } else {
                animatable!!.stop()
            }
        }
        videoComponent?.setActive(value)
        return value
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        subscribeToFlip()
    }

    private fun subscribeToFlip() {
        val imageView = imageView
        // Subscribes only if attached and the image already holds an Animatable drawable; since
        // this runs from onAttachedToWindow, a drawable set after attach gets no flip
        // subscription.
        if (attached && imageView != null && imageView.drawable is Animatable)
            // Each FLIP_STARTED event stops the animation; the subscription lasts until
            // LifecycleBindings reports this view destroyed.
            FlipUtil.observeFlips()
                    .filter(FlipStartedFilter)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(StopAnimationAction(imageView))
                    .compose(LifecycleBindings.bindUntilViewDestroy<FlipUtil.FlipEvent>(this))
                    .subscribe()
    }

    private object FlipStartedFilter : Func1<FlipUtil.FlipEvent, Boolean> {
        override fun call(flipEvent: FlipUtil.FlipEvent): Boolean {
            return flipEvent.message == FlipUtil.Message.FLIP_STARTED
        }
    }

    private class StopAnimationAction internal constructor(private val imageView: ImageView) : Action1<FlipUtil.FlipEvent> {

        override fun call(flipEvent: FlipUtil.FlipEvent) {
            // Reads the drawable when the event arrives, so it stops whatever animated drawable
            // the image view holds at that moment.
            val d = imageView.drawable
            if (d is Animatable) {
                d.stop()
            }
        }
    }

    /** Shows the download progress in the busy view; values outside [0, 1) hide it.  */
    fun setDownloadProgress(progress: Float) {
        // Example: 0.5 updates the busy view, creating it on first use, while 1.0 or -1 only hides
        // an existing busy view without creating one.
        if (progress >= 0f && progress < 1f) {
            getOrCreateBusyView().setProgressPercent(progress)
        } else {
            busyView?.visibility = View.INVISIBLE
        }
    }

    fun setOnDemandImageUrl(loader: ImageLoader.ImageRequest) {
        // Keeps the request for a later tap and shows the download button, creating it if needed.
        onDemandLoader = loader
        getOrCreateLoadView().visibility = View.VISIBLE
    }

    /** Called when our load button is tapped.  */
    override fun onClick(v: View) {
        val loader = onDemandLoader
        if (loader != null) {
            // Cancels the request, then calls load with this view; clearing onDemandLoader
            // afterwards makes further taps do nothing until a new request is set.
            loader.cancel()
            loader.load(this)
            loadView?.visibility = View.INVISIBLE
            onDemandLoader = null
        }
    }
}
