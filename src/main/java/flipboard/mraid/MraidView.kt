/*
 * Hosts an MRAID ad creative in a WebView inside a RelativeLayout and keeps the page's mraid
 * object in step with the native view. loadHtml puts the view in LOADING. Once the page reports
 * itself loaded through the FlipboardMRAIDBridge JavaScript interface and layout has run,
 * resetState moves to DEFAULT and pushes placement, supported features, screen size and positions
 * into the page. Calls from page script arrive on JsInterface and are either passed to the host's
 * callback properties or move the web view between this layout and a full-screen container added
 * to the Activity. MraidScriptBridge turns the shared state, size and position fields into mraid.*
 * script calls, and the web view's own onLayout reports each new state and position after an
 * expand or close.
 */
package flipboard.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import flipboard.ads.OmidManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.listeners.Predicate

/**
 * Implements Predicate so a host can push visibility through test(). The context given to any
 * constructor must be an Activity, because displayMetrics and expand cast it.
 */
class MraidView : RelativeLayout, Predicate {

    /**
     * Last state sent to the page. It starts null, so the first fireStateChangeIfChanged call
     * always sends an event.
     */
    private var lastState: State? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private fun createWebView(): WebView {
        return object : WebView(context) {
            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(visibility)
                // This checks the view's own visibility rather than the window visibility passed
                // in.
                if (getVisibility() == View.VISIBLE) {
                    // Resume only while the web view itself is visible
                    onResume()
                } else {
                    onPause()
                }
            }

            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                // resetState runs here only if the page has already reported loaded. onPageLoaded
                // covers the opposite order, where layout finished before the page loaded.
                if (state == MraidView.State.LOADING) {
                    // Make sure layout is completed before resetting mraid state
                    if (pageLoaded) resetState()
                } else if (state == MraidView.State.EXPANDED) {
                    // While expanded, the reported position is the web view's on-screen rect
                    // inside the full-screen container.
                    currentPosition = computeScreenRect(this)
                    scriptBridge.setCurrentPosition()
                    // This is true only on the first layout after a state change, so
                    // mraidViewExpanded fires once per expand rather than on every relayout.
                    if (scriptBridge.fireStateChangeIfChanged()) {
                        mraidViewExpanded.invoke()
                    }
                } else if (state == MraidView.State.DEFAULT) {
                    // Copies the rect so that later changes to currentPosition cannot alter
                    // defaultPosition.
                    currentPosition = Rect(defaultPosition)
                    scriptBridge.setCurrentPosition()
                    scriptBridge.fireStateChangeIfChanged()
                }
            }
        }.apply {
            // keep same size
            setLayoutParams(RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            isFocusableInTouchMode = true
            // Page script reaches JsInterface under this name. jsBridge is declared above webView,
            // so it is already built when this runs during property initialization.
            addJavascriptInterface(jsBridge, "FlipboardMRAIDBridge")
            with(settings) {
                javaScriptEnabled = true
            }
            // Allow third party cookies on devices running Lollipop or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }
            webViewClient = object : WebViewClient() {
                // Each navigation the page starts is handed to the host's browser callback and
                // cancelled by returning true, so the ad page itself stays loaded.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    mraidNativeFeatureOpenBrowser.invoke(url)
                    return true
                }
            }
        }
    }

    enum class State(val value: String) {
        DEFAULT("default"),
        LOADING("loading"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden");
    }

    enum class PlacementType(val value: String) {
        INLINE("inline"),
        INTERSTITIAL("interstitial");
    }

    public enum class NativeSupportedFeatures(val value: String) {
        SMS("sms"),
        TEL("tel"),
        INLINE_VIDEO("inlineVideo"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture");
    }

    /**
     * Screen size in pixels, filled by updateSize from displayMetrics.
     */
    private class Size(val width: Int = 0, val height: Int = 0)

    /**
     * Read by both onLayout overrides to decide what to report. expand sets it on the JavaScript
     * interface thread before posting its view work.
     */
    private var state: State = State.DEFAULT
    /**
     * Set once the page calls onPageLoaded, and checked by the web view's layout before resetState
     * runs.
     */
    private var pageLoaded: Boolean = false
    var supportedFeatures = listOf<NativeSupportedFeatures>()

    private val jsBridge: JsInterface = JsInterface()

    /**
     * Built while the property is initialized and added as this layout's only child until expand
     * moves it.
     */
    var webView: WebView = createWebView().also { addView(it) }
        private set

    /**
     * When the page asks for custom close, expand adds no native close button.
     */
    private var customClose: Boolean = false
    private var currentPosition = Rect()
    /**
     * Screen rect of this view, captured during LOADING layout and restored as currentPosition on
     * close.
     */
    private var defaultPosition = Rect()
    private var size: Size = Size()
    /**
     * Metrics of the Activity's whole display, not of this view.
     */
    private val displayMetrics = DisplayMetrics().apply {
        ((context as Activity).windowManager.defaultDisplay.getMetrics(this))
    }

    /**
     * These no-op defaults must be declared above the callback properties that read them, or those
     * properties would start out null.
     */
    private val doNothing: () -> Unit = {}
    private val doNothingWithString: (String) -> Unit = {}

    /**
     * Host hooks that page actions are routed to. Each does nothing until the host replaces it.
     */
    var mraidNativeFeatureOpenBrowser: (String) -> Unit = doNothingWithString
    var mraidNativeFeatureCallTel: (String) -> Unit = doNothingWithString
    var mraidNativeFeatureSendSms: (String) -> Unit = doNothingWithString
    var mraidNativeFeaturePlayVideo: (String) -> Unit = doNothingWithString

    var mraidViewExpanded: () -> Unit = doNothing
    var mraidViewClosed: () -> Unit = doNothing
    var mraidViewLoaded: () -> Unit = doNothing

    /**
     * One container, created once, is reused across every expand and close.
     */
    private var expandContainer: RelativeLayout = RelativeLayout(context);
    private var closeButton: ImageView = ImageView(context)

    init {
        closeButton.apply {
            setImageResource(R.drawable.mraid_close)
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        // The formatter receives the current user agent string, and its result replaces it.
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // While loading, this captures the screen size and the inline position before resetState
        // sends them to the page.
        if (state == State.LOADING) {
            updateSize();
            defaultPosition = computeScreenRect(this)
        }
    }

    private fun updateSize() {
        val width = displayMetrics.widthPixels;
        val height = displayMetrics.heightPixels;
        // A new Size is created only when the display dimensions differ from the stored ones.
        if (width != size.width || height != size.height) {
            size = Size(width, height)
        }
    }

    private fun computeScreenRect(view: View): Rect {
        val width = view.width;
        val height = view.height;
        val location = IntArray(2);
        view.getLocationOnScreen(location);
        val x = location[0];
        val y = location[1];
        // For example, a 1080x600 view located at (0, 200) gives Rect(0, 200, 1080, 800).
        return Rect(x, y, x + width, y + height);
    }

    private fun resetState() {
        // The state becomes DEFAULT before fireStateChangeIfChanged, so the page receives
        // "default" and then the ready event, followed by sizes and positions.
        DisplayUtil.runOnUiThread(Runnable {
            state = State.DEFAULT
            scriptBridge.setLogLevelError()
            scriptBridge.setPlacementType()
            scriptBridge.setSupports()
            scriptBridge.fireStateChangeIfChanged()
            scriptBridge.fireReadyEvent()
            scriptBridge.setScreenSize()
            scriptBridge.setCurrentPosition()
            scriptBridge.setDefaultPosition()
        })
    }

    public fun close() {
        // Delegates to the same path page script uses, which acts only when expanded or resized.
        jsBridge.close()
    }

    // region JS Interaction
    override fun test(arg: Boolean): Boolean {
        // Pauses or resumes the web view together with telling the page about viewability, then
        // echoes the argument as the predicate result.
        if (arg) {
            webView.onResume()
            scriptBridge.fireViewableChange(true)
        } else {
            webView.onPause()
            scriptBridge.fireViewableChange(false)
        }
        return arg
    }

    private inner class JsInterface {
        @JavascriptInterface
        public fun open(url: String) {
            // Routing is by URL prefix: "sms:" and "tel:" go to their own callbacks, and
            // everything else opens in the browser.
            if (url.startsWith("sms:")) {
                mraidNativeFeatureSendSms.invoke(url)
            } else if (url.startsWith("tel:")) {
                mraidNativeFeatureCallTel.invoke(url)
            } else {
                mraidNativeFeatureOpenBrowser.invoke(url)
            }
        }

        @JavascriptInterface
        public fun onPageLoaded() {
            pageLoaded = true;
            mraidViewLoaded.invoke()
            // If layout has not happened yet, the web view's onLayout calls resetState instead
            // once it is laid out.
            if (isLaidOut) resetState()
        }

        @JavascriptInterface
        public fun useCustomClose(customClose: Boolean) {
            this@MraidView.customClose = customClose
        }

        @JavascriptInterface
        public fun expand() {
            // Only DEFAULT can expand. The state changes before the UI work is posted, so a
            // repeated call in between is ignored.
            if (state == State.DEFAULT) {
                state = State.EXPANDED
                DisplayUtil.runOnUiThread(Runnable {
                    // capture bitmap of webview for animation
                    val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565);
                    val canvas = Canvas(bitmap)
                    webView.draw(canvas)
                    val bitmapView = ImageView(context).apply {
                        setImageBitmap(bitmap)
                    }
                    // The snapshot stays in the inline slot while the live web view is shown full
                    // screen.
                    addView(bitmapView)
                    // Remove web view from parent layout and add into expand container
                    removeView(webView)
                    expandContainer.apply {
                        removeAllViews()
                        setAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.mraid_slide_up))
                        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT)
                        addView(webView)
                        // The container was just cleared, so the shared closeButton is added to it
                        // again on each expand.
                        if (!customClose) placeCloseButton(this)
                    }
                    (context as Activity).addContentView(expandContainer, RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT))
                })
            }
        }

        private fun placeCloseButton(container: ViewGroup) {
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val padding = resources.getDimensionPixelSize(R.dimen.item_space);
                setMargins(padding, padding, padding, padding)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            closeButton.apply {
                setLayoutParams(layoutParams)
                // Inside JsInterface, close() resolves to JsInterface.close, the same path page
                // script uses.
                setOnClickListener({ close() })
            }
            container.addView(closeButton)
        }

        @JavascriptInterface
        public fun close() {
            DisplayUtil.runOnUiThread(Runnable {
                // Only EXPANDED or RESIZED go back to DEFAULT; in other states close does nothing.
                if (state != State.EXPANDED && state != State.RESIZED) return@Runnable
                state = State.DEFAULT
                // capture bitmap of expand container for animation
                removeAllViews()
                val bitmap = Bitmap.createBitmap(expandContainer.width, expandContainer.height, Bitmap.Config.RGB_565);
                val canvas = Canvas(bitmap)
                expandContainer.draw(canvas)
                expandContainer.apply {
                    // Replacing the container's children detaches webView, which lets it be added
                    // back here, because a view can have only one parent.
                    removeAllViews()
                    addView(ImageView(context).apply {
                        setImageBitmap(bitmap)
                    })
                }
                addView(webView)
                expandContainer.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.mraid_slide_down).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                        }
                        override fun onAnimationRepeat(animation: Animation) {
                        }
                        // Only after the slide-down finishes is the container removed from the
                        // Activity and the host told about the close.
                        override fun onAnimationEnd(animation: Animation) {
                            expandContainer.removeAllViews()
                            (expandContainer.getParent() as ViewGroup).removeView(expandContainer)
                            mraidViewClosed.invoke()
                        }
                    })
                })
            })
        }

        @JavascriptInterface
        public fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo.invoke(url)
        }
    }
    // endregion

    private fun startLoading() {
        // Clears the previous page and re-enters LOADING so that the next layout recaptures size
        // and position.
        webView.loadUrl("about:blank")
        state = State.LOADING
    }

    fun loadHtml(html: String, autoInjectOmidJS: Boolean) {
        startLoading()
        // With empty html the view stays on about:blank in LOADING.
        if (!TextUtils.isEmpty(html)) {
            val data = if (autoInjectOmidJS) {
                OmidManager.injectScript(context, MraidHtmlBuilder.build(html, context))
            } else {
                MraidHtmlBuilder.build(html, context)
            }
            // Loads the page with a null base URL and history URL.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
        }
    }

    fun destroy() {
        webView.destroy()
    }

    internal inner class MraidScriptBridge {
        fun setLogLevelError() {
            DisplayUtil.evaluateJavascript(webView, "mraid.logLevel = mraid.LogLevelEnum.ERROR;")
        }

        fun fireViewableChange(visible: Boolean) {
            DisplayUtil.evaluateJavascript(webView, "mraid.fireViewableChangeEvent(" + visible + ")")
        }

        fun setScreenSize() {
            val width = DisplayUtil.pixelsToDip(size.width, context)
            val height = DisplayUtil.pixelsToDip(size.height, context)
            DisplayUtil.evaluateJavascript(webView, "mraid.setScreenSize(" + width + ", "
                    + height + ")")
        }

        fun fireReadyEvent() {
            DisplayUtil.evaluateJavascript(webView, "mraid.fireReadyEvent()")
        }

        /**
         * Deduplicates events. For example, with lastState null and state DEFAULT, this sends
         * "default" and returns true, and a second call returns false.
         */
        fun fireStateChangeIfChanged(): Boolean {
            if (lastState != state) {
                DisplayUtil.evaluateJavascript(webView, "mraid.fireStateChangeEvent(\"" + state.value + "\")")
                lastState = state
                return true
            }
            return false
        }

        fun setCurrentPosition() {
            val left = DisplayUtil.pixelsToDip(currentPosition.left, context)
            val top = DisplayUtil.pixelsToDip(currentPosition.top, context)
            val width = DisplayUtil.pixelsToDip(currentPosition.width(), context)
            val height = DisplayUtil.pixelsToDip(currentPosition.height(), context)
            DisplayUtil.evaluateJavascript(webView, "mraid.setCurrentPosition(" + left + ", " +
                    top + ", " + width + ", " + height + ")")
        }

        fun setDefaultPosition() {
            val left = DisplayUtil.pixelsToDip(defaultPosition.left, context)
            val top = DisplayUtil.pixelsToDip(defaultPosition.top, context)
            val width = DisplayUtil.pixelsToDip(defaultPosition.width(), context)
            val height = DisplayUtil.pixelsToDip(defaultPosition.height(), context)
            DisplayUtil.evaluateJavascript(webView, "mraid.setCurrentPosition(" + left + ", " +
                    top + ", " + width + ", " + height + ")")
        }

        fun setPlacementType() {
            // Always reports INLINE, whatever the actual placement.
            DisplayUtil.evaluateJavascript(webView,
                    "mraid.setPlacementType(\"" + PlacementType.INLINE.value + "\")")
        }

        fun setSupports() {
            // Sends one setSupports call per listed feature. An empty list sends none, so
            // supportedFeatures must be set before resetState runs.
            for (feature in supportedFeatures) {
                DisplayUtil.evaluateJavascript(webView, "mraid.setSupports(\"" + feature.value + "\", true);")
            }
        }
    }

    /**
     * Declared after webView. The web view only reaches scriptBridge from layout callbacks, which
     * come after construction.
     */
    private val scriptBridge: MraidScriptBridge

    init {
        scriptBridge = MraidScriptBridge()
    }
}
