package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Pair
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Util
import okhttp3.MediaType
import okhttp3.ResponseBody
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.AsyncSubject
import java.io.File
import java.io.IOException
import java.util.Collections

/**
 * Loads images (URLs, [Image]s and [ValidImage]s) into views or bitmaps through Picasso. Requests
 * start with [with] and take their options by chained calls before a terminal call such as
 * [Request.into].
 */
object ImageLoader {
    /**
     * Set together with picasso on the first request and never reset. Null before that, which
     * cacheStats reports as null.
     */
    private var memoryCache: LruCache? = null
    private var picasso: Picasso? = null

    /** Keys (url and size) of bitmaps delivered since the memory cache was last cleared. */
    private val deliveredKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Synchronized because requests can arrive from io threads. Concurrent first calls must build
     * only one Picasso and one cache.
     */
    @Synchronized
    private fun picasso(context: Context): Picasso {
        return picasso ?: run {
            // Builds on the application context so the singleton does not keep an activity. Falls
            // back to the given context when that is null.
            val appContext = context.applicationContext ?: context
            val cache = LruCache(appContext)
            memoryCache = cache
            Picasso.Builder(appContext).memoryCache(cache).build().also { picasso = it }
        }
    }

    /**
     * Every call returns a new Request. The aliases below all do the same.
     */
    @JvmStatic
    fun with(context: Context): Request = Request(context)

    @JvmStatic
    fun get(context: Context): Request = with(context)

    @JvmStatic
    fun from(context: Context): Request = with(context)

    @JvmStatic
    fun getInstance(context: Context): Request = with(context)

    @JvmStatic
    fun newRequestBuilder(context: Context): Request = with(context)

    /** Memory cache use and size, formatted; null before the first image was requested. */
    @JvmStatic
    val cacheStats: Pair<String, String>?
        get() = memoryCache?.let { Pair(Util.formatSize(it.size().toLong()), Util.formatSize(it.maxSize().toLong())) }

    @JvmStatic
    fun clearCache() {
        trimMemory()
    }

    /** Drops every decoded bitmap held in memory. */
    @JvmStatic
    fun trimMemory() {
        memoryCache?.clear()
        // Cleared with the memory cache, so isCached answers false for everything right after a
        // trim.
        deliveredKeys.clear()
    }

    /**
     * One image request. The option calls change this request and return it, so they can be
     * chained or made one by one on the same object.
     */
    class Request internal constructor(private val context: Context) {
        /**
         * At most one of url and source is set, because load() clears both first.
         */
        private var url: String? = null
        private var source: ImageSourceBase? = null
        /**
         * The resource and drawable placeholders exclude each other, because each setter clears
         * the other.
         */
        private var placeholderResId = 0
        private var placeholderDrawable: Drawable? = null
        private var errorResId = 0
        private var circle = false
        private var borderWidth = 0
        private var borderColor = 0
        private var centerCrop = false
        private var fitCenter = false
        private var fit = false
        private var fade = true
        private var grayscale = false
        private var fullResolution = false
        /**
         * 0 means no size was asked for.
         */
        private var targetWidth = 0
        private var targetHeight = 0
        private var tag: Any? = null

        // ---- names for the request itself ----

        fun request(): Request = this

        fun newRequest(): Request = this

        fun builder(): Request = this

        fun imageRequest(): Request = this

        // ---- options ----

        /** Center crop with a fade-in, which is what a request does when nothing else is asked. */
        fun withDefaults(): Request = apply {
            centerCrop = true
            fade = true
        }

        fun asAvatar(): Request = circleCrop()

        fun asIcon(): Request = cropped()

        /** The image is delivered as a bitmap by the terminal calls anyway. */
        fun asBitmap(): Request = this

        /**
         * The last placeholder call wins.
         */
        fun placeholder(resId: Int): Request = apply {
            placeholderResId = resId
            placeholderDrawable = null
        }

        fun placeholder(drawable: Drawable?): Request = apply {
            placeholderDrawable = drawable
            placeholderResId = 0
        }

        /** Drawable (or color) resource shown when the image fails to load. */
        fun fallback(resId: Int): Request = apply { errorResId = resId }

        /**
         * The color resource id is used as the error drawable.
         */
        fun setErrorContainerColor(colorResId: Int): Request = fallback(colorResId)

        fun circleCrop(): Request = apply { circle = true }

        fun circle(): Request = circleCrop()

        fun circular(): Request = circleCrop()

        /** A circle with a ring of the given width in pixels and color around it. */
        fun border(width: Int, color: Int): Request = apply {
            // A border implies the circle crop.
            circle = true
            borderWidth = width
            borderColor = color
        }

        fun centerCrop(): Request = apply {
            centerCrop = true
            // centerCrop and fitCenter exclude each other, and the last call wins.
            fitCenter = false
        }

        fun cropped(): Request = centerCrop()

        fun fitCenter(): Request = apply {
            fitCenter = true
            centerCrop = false
        }

        /** Scales the image to the size of the target view once it is laid out. */
        fun fit(): Request = apply { fit = true }

        fun crossFade(): Request = apply { fade = true }

        /** Loads the largest available size instead of the one that fits the target. */
        fun fullResolution(): Request = apply { fullResolution = true }

        fun grayscale(): Request = apply { grayscale = true }

        fun withId(id: Any?): Request = apply { tag = id }

        fun resize(width: Int, height: Int): Request = apply {
            targetWidth = width
            targetHeight = height
        }

        // ---- the image ----

        /**
         * Sets what to load: a URL string, [Uri], [File], [Image], [ValidImage] or
         * [ImageSourceBase]. Null loads nothing, and the placeholder stays.
         */
        fun load(image: Any?): Request = apply {
            // Cleared first, so a new load replaces an earlier one of either kind.
            url = null
            source = null
            when (image) {
                // Null leaves both cleared, and the terminal calls then find nothing to load.
                null -> {}
                is String -> url = image
                is Uri -> url = image.toString()
                is File -> url = Uri.fromFile(image).toString()
                is Image -> source = ImageInfoSource(image)
                is ValidImage -> source = ValidImageInfo(image)
                is ImageSourceBase -> source = image
                else -> throw IllegalArgumentException("Cannot load an image from " + image.javaClass.name)
            }
        }

        fun loadUrl(url: String?): Request = load(url)

        fun url(url: String?): Request = load(url)

        fun loadImage(image: Image?): Request = load(image)

        // ---- terminal calls ----

        /**
         * Loads the image into the view now; the returned observable (which need not be
         * subscribed) gives the bitmap once it is shown.
         */
        fun into(imageView: ImageView): Observable<Bitmap> {
            // AsyncSubject keeps the final bitmap for late subscribers, so the result can be
            // subscribed after the load ends.
            val subject = AsyncSubject.create<Bitmap>()
            // The laid-out view size wins. Before layout (0) the resize size is used, or 0 if
            // there is none.
            val width = if (imageView.width > 0) imageView.width else targetWidth
            val height = if (imageView.height > 0) imageView.height else targetHeight
            val creator = creator(width, height)
            // No URL: show the placeholder and fail the subject so subscribers are not left
            // waiting.
            if (creator == null) {
                showPlaceholder(imageView)
                subject.onError(IOException("No image to load"))
                return subject
            }
            // The scale type is only set when Picasso does not size the image itself, that is with
            // no fit and no resize.
            if (!fit && targetWidth <= 0) {
                if (fitCenter) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                } else if (centerCrop) {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }
            // Computed from the same size the URL was chosen for, so isCached can match it later.
            val key = cacheKey(width, height)
            creator.into(imageView, object : Callback {
                override fun onSuccess() {
                    key?.let { deliveredKeys.add(it) }
                    val bitmap = (imageView.drawable as? BitmapDrawable)?.bitmap
                    // When the view does not hold a BitmapDrawable, the subject completes with no
                    // bitmap.
                    if (bitmap != null) {
                        subject.onNext(bitmap)
                    }
                    subject.onCompleted()
                }

                override fun onError() {
                    subject.onError(IOException("Failed to load image " + key))
                }
            })
            return subject
        }

        /** Loads the image into the media view, whose aspect ratio follows the image's when known. */
        fun into(mediaView: FLMediaView): Observable<Bitmap> {
            source?.let {
                // Only positive sizes set the media size, so an unknown size leaves the view as it
                // is.
                if (it.width > 0 && it.height > 0) {
                    mediaView.setMediaSize(it.width, it.height)
                }
            }
            return into(mediaView.getOrCreateImageView())
        }

        /** Delivers the bitmap to the observer. */
        fun into(observer: Observer<Bitmap>) {
            subscribe(observer)
        }

        /**
         * Each subscription decodes again, because the flow is cold.
         */
        fun subscribe(observer: Observer<Bitmap>): Subscription = observeBitmap().subscribe(observer)

        fun intoImageView(imageView: ImageView): Observable<Bitmap> = into(imageView)

        fun intoMediaView(mediaView: FLMediaView): Observable<Bitmap> = into(mediaView)

        /** Like [into], but gives the media view once the image is in it. */
        fun loadInto(mediaView: FLMediaView): Observable<View> = into(mediaView).map { mediaView as View }

        /** Downloads the image into the caches without showing it. */
        fun prefetch() {
            // Uses the resize size, if any. Does nothing when there is no image.
            creator(targetWidth, targetHeight)?.fetch()
        }

        /**
         * The decoded bitmap, on a background thread; errors when there is no image or it fails to
         * load.
         */
        fun observeBitmap(): Observable<Bitmap> {
            // The callable runs at subscription, so options set before subscribing still apply.
            // creator.get() blocks, hence the io scheduler.
            return Observable.fromCallable {
                val creator = creator(targetWidth, targetHeight) ?: throw IOException("No image to load")
                val bitmap = creator.get() ?: throw IOException("Failed to load image " + bestUrl(targetWidth, targetHeight))
                cacheKey(targetWidth, targetHeight)?.let { deliveredKeys.add(it) }
                bitmap
            }.subscribeOn(Schedulers.io())
        }

        /** The bitmap scaled to the given size (cropped when asked for). */
        fun fetchBitmap(width: Int, height: Int): Observable<Bitmap> {
            // Changes this request's size, which also applies to any later call on it.
            resize(width, height)
            return observeBitmap()
        }

        /** The bitmap flow, to be sized before it is used. */
        fun asObservable(): BitmapRequest = BitmapRequest(this)

        /** Whether the image was delivered at this size since the memory cache was last cleared. */
        fun isCached(width: Int, height: Int): Boolean {
            // Matches only the exact size the image was delivered at. No image gives false.
            val key = cacheKey(width, height) ?: return false
            return deliveredKeys.contains(key)
        }

        /** The raw bytes of the image and their MIME type. */
        fun asBytes(): Observable<Pair<ByteArray, String>> {
            // The error reaches subscribers as an IOException.
            val imageUrl = bestUrl(targetWidth, targetHeight) ?: return Observable.error(IOException("No image to load"))
            return NetworkCache.fetchBytes(imageUrl)
        }

        /** The raw bytes of the image and their type, fetched on this thread; null on failure. */
        fun fetchPair(): Pair<ByteArray, MediaType>? {
            val imageUrl = bestUrl(targetWidth, targetHeight) ?: return null
            return NetworkCache.fetchBytesAndType(imageUrl)
        }

        /** The response body of the full-size image, to be read by the subscriber. */
        fun download(): Observable<ResponseBody> {
            // Sets full resolution on the request itself, so later calls on it also use the
            // largest URL.
            fullResolution = true
            val imageUrl = bestUrl(0, 0) ?: return Observable.error(IOException("No image to load"))
            // A null response becomes an error, so subscribers always get a body or an error.
            return NetworkCache.fetchResponse(imageUrl, FlipboardManager.instance.networkManager.client)
                    .map { it ?: throw IOException("No response for " + imageUrl) }
        }

        // ---- internals ----

        private fun bestUrl(width: Int, height: Int): String? {
            // A plain url is used as given, whatever the size.
            val source = source ?: return url
            if (fullResolution) {
                return source.url
            }
            // Unknown sizes fall back to the screen, e.g. 0x0 on a 1080x1920 screen picks the best
            // fit for 1080x1920.
            val w = if (width > 0) width else DisplayUtil.getScreenWidth()
            val h = if (height > 0) height else DisplayUtil.getScreenHeight()
            // Falls back to the source's own url when no size has a match.
            return source.getBestFitUrl(w, h) ?: source.url
        }

        /**
         * e.g. url "u" at 300x200 gives "u|300x200". The size is the requested one, not the screen
         * fallback, so a 0x0 request keys as "u|0x0".
         */
        private fun cacheKey(width: Int, height: Int): String? = bestUrl(width, height)?.let { "$it|${width}x$height" }

        private fun showPlaceholder(imageView: ImageView) {
            // With no placeholder at all the view is cleared, so an earlier image does not stay.
            val drawable = placeholder()
            if (drawable != null) {
                imageView.setImageDrawable(drawable)
            } else if (placeholderResId != 0) {
                imageView.setImageResource(placeholderResId)
            } else {
                imageView.setImageDrawable(null)
            }
        }

        /** The explicit placeholder drawable, else the image's dominant color. */
        private fun placeholder(): Drawable? {
            placeholderDrawable?.let { return it }
            // An explicit resource placeholder beats the dominant color. Null here lets the caller
            // use the resource id.
            if (placeholderResId != 0) return null
            val colors = source?.dominantColors
            // The first dominant color stands in when nothing else is set.
            return if (colors != null && colors.isNotEmpty()) ColorDrawable(colors[0]) else null
        }

        /** The Picasso request for this image at the given target size; null when there is no image. */
        private fun creator(width: Int, height: Int): RequestCreator? {
            val imageUrl = bestUrl(width, height) ?: return null
            val creator = picasso(context).load(imageUrl)
            val placeholder = placeholder()
            when {
                placeholder != null -> creator.placeholder(placeholder)
                placeholderResId != 0 -> creator.placeholder(placeholderResId)
            }
            if (errorResId != 0) {
                creator.error(errorResId)
            }
            if (!fade) {
                creator.noFade()
            }
            tag?.let { creator.tag(it) }
            // The transformations run in order: focus crop, then circle, then grayscale.
            val transformations = ArrayList<Transformation>()
            val focus = source?.focus
            if (fit) {
                creator.fit()
                // Circles get no crop mode here, because the circle transformation shapes the
                // result.
                if (fitCenter) creator.centerInside() else if (!circle) creator.centerCrop()
            } else if (targetWidth > 0 && targetHeight > 0) {
                if (focus != null && !fitCenter && !circle) {
                    // The focus crop sizes the image itself, so no resize is set. It is skipped
                    // for fit-center and for circles.
                    transformations.add(FocusedCropTransformation(targetWidth, targetHeight, focus))
                } else {
                    creator.resize(targetWidth, targetHeight)
                    if (fitCenter) creator.centerInside() else if (centerCrop || circle) creator.centerCrop()
                }
            }
            if (circle) {
                transformations.add(CircleTransformation(borderWidth, borderColor))
            }
            if (grayscale) {
                transformations.add(GrayscaleTransformation)
            }
            if (transformations.isNotEmpty()) {
                // One transform call, so the list order is kept.
                creator.transform(transformations)
            }
            return creator
        }
    }

    /** A request's bitmap flow; [resize] gives the bitmap at a size. */
    class BitmapRequest internal constructor(private val request: Request) {
        /**
         * Sets the size on the wrapped request before decoding.
         */
        fun resize(width: Int, height: Int): Observable<Bitmap> = request.fetchBitmap(width, height)
    }

    /** A request kept for later, run when [load] is called with the view to show it in. */
    class ImageRequest(private val request: Request) {
        private var target: FLMediaView? = null

        fun load(mediaView: FLMediaView) {
            // Kept so cancel can find the image view the request loaded into.
            target = mediaView
            request.into(mediaView)
        }

        /** Stops a load started by [load]. */
        fun cancel() {
            val mediaView = target ?: return
            // Cancels by that image view. Does nothing if Picasso was never built.
            picasso?.cancelRequest(mediaView.getOrCreateImageView())
            target = null
        }
    }

    private object GrayscaleTransformation : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            Canvas(result).drawBitmap(source, 0f, 0f, paint)
            // Picasso's Transformation contract requires recycling the source when a new bitmap is
            // returned.
            source.recycle()
            return result
        }

        /**
         * Part of Picasso's cache key, so it must change if the output ever changes.
         */
        override fun key(): String = "grayscale"
    }
}
