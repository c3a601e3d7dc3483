/*
 * Wraps one OkHttpClient with the app's network state. A connectivity broadcast receiver and the
 * pause and resume calls feed updateState, which stores the enabled, paused and on-Wi-Fi flags and
 * posts a NetworkAvailable or NetworkUnavailable event on each change. An interceptor in first
 * position reads those flags and the shared backgroundRequests counter to refuse requests while
 * paused. backgroundRequestTracker and getScheduler raise that counter so chosen work still gets
 * through. The mobile data preference is persisted in SharedPreferences and also shapes
 * availability, and callers read bodies through openResponseStream, which decodes the compression
 * that createRequestBuilder asks for.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import flipboard.toolbox.ActivityTracker
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.EventRelay
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import rx.Observable
import rx.Scheduler
import rx.Subscription
import rx.functions.Action0
import rx.schedulers.Schedulers
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

class NetworkClient(private val sharedPrefs: SharedPreferences, val log: (String) -> Unit,
                    private val disableNetworkingWhenPaused: () -> Boolean, interceptors: List<Interceptor>,
                    networkInterceptors: List<Interceptor>, context: Context) {
    /**
     * Subtype of the active network from the last connectivity broadcast, or 0 when there is no
     * active network.
     */
    var networkSubtype: Int = 0
    /**
     * Set from ConnectivityManager.isActiveNetworkMetered on each connectivity broadcast; it stays
     * false until the first one arrives.
     */
    var metered: Boolean = false
    /**
     * True while the last connectivity broadcast reported an active network; only updateState
     * writes it.
     */
    var enabled: Boolean = true
        private set
    private var onWifi: Boolean = false
    /**
     * Starts paused when ActivityTracker reports no active activity; after that only updateState
     * changes it.
     */
    var paused: Boolean = !ActivityTracker.isActive
        private set

    /**
     * Number of tracked subscriptions and scheduler actions now running; any count above zero lets
     * requests through the pause interceptor.
     */
    val backgroundRequests: AtomicInteger = AtomicInteger()
    var mobileData: String? = null
        set(newValue) {
            // An unchanged value causes no preference write and no event.
            if (field == newValue) return
            field = newValue
            // A null value removes the key, so the next construction falls back to the default
            // given in init.
            if (field == null) {
                sharedPrefs.edit().remove("mobile_data").apply()
            } else {
                sharedPrefs.edit().putString("mobile_data", newValue).apply()
            }
            // A change can flip isNetworkAvailable on cellular, so listeners get a fresh state;
            // unlike updateState, this post happens even when the resulting state equals the
            // previous one.
            networkStatus.post(if (shouldUseNetwork) NetworkAvailable(isWifi) else NetworkUnavailable())
        }

    /**
     * Declared before init because the mobileData assignment there posts to this relay.
     */
    private val networkStatus = EventRelay<NetworkState>()
    val networkStateEvents: Observable<NetworkState>
        get() = networkStatus.events()
    private val telephony: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val client: OkHttpClient

    init {
        // Reads the stored preference, defaulting to ondemand_video_only; going through the setter
        // writes it back and posts the first state event.
        mobileData = sharedPrefs.getString("mobile_data", "ondemand_video_only")

        val builder = OkHttpClient.Builder()
        builder.cookieJar(HostCookieJar())
        // While paused, requests fail with 503 unless a background request is running.
        builder.interceptors().add(0,
                object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // The counter is read once per call, so a background request that ends
                        // while this method runs still counts for this request.
                        val backgroundRequests = backgroundRequests.get()
                        val request = chain.request()
                        // Blocks only when the disableNetworkingWhenPaused callback also returns
                        // true; when it returns false, a paused client still sends requests.
                        if (isPausedNow && disableNetworkingWhenPaused()) {
                            log("Background request count is ${backgroundRequests} (${request.url()})")
                            if (isPausedNow && backgroundRequests <= 0) {
                                // Builds a 503 response without calling chain.proceed, so no later
                                // interceptor and no network call runs.
                                return Response.Builder()
                                        .code(503)
                                        .protocol(Protocol.HTTP_2)
                                        .message("Our network is paused")
                                        .body(ResponseBody.create(null, "Our network is paused"))
                                        .request(chain.request())
                                        .build()
                            }
                        }
                        return chain.proceed(request)
                    }
                }
        )
        // Caller interceptors are added after the pause check at index 0, so a refused request
        // never reaches them.
        builder.interceptors().addAll(interceptors)
        builder.networkInterceptors().addAll(networkInterceptors)
        client = builder.build()

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver stays registered for the life of this client, and each broadcast re-reads
        // the active network.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    var connectivityManager: ConnectivityManager? = null
                    try {
                        // A failed lookup leaves connectivityManager null and is only printed.
                        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (connectivityManager != null) {
                        metered = connectivityManager.isActiveNetworkMetered()

                        val activeNetworkInfo = connectivityManager.activeNetworkInfo
                        networkSubtype = activeNetworkInfo?.subtype ?: 0
                        val networkAvailable = activeNetworkInfo != null
                        // Any network type other than TYPE_WIFI counts as not Wi-Fi.
                        val wifi = activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI

                        // Passes the current paused flag, so a connectivity change never pauses or
                        // resumes networking.
                        updateState(networkAvailable, paused, wifi)
                    } else {
                        // Without a ConnectivityManager, the network is assumed present and not
                        // Wi-Fi.
                        updateState(true, paused, false)
                    }
                }
            }
        }, intentFilter)
    }


    /**
     * True on Wi-Fi, or on any other active network unless mobileData is "disabled". For example,
     * cellular with "ondemand" gives true, while cellular with "disabled" gives false.
     */
    val isNetworkAvailable: Boolean
        get() = enabled && (onWifi || "disabled" != mobileData)
    val isWifi: Boolean
        get() = enabled && onWifi
    val isPausedNow: Boolean
        get() = paused
    /**
     * Decides each posted event: NetworkAvailable when true, NetworkUnavailable otherwise.
     */
    val shouldUseNetwork: Boolean
        get() = isNetworkAvailable && !isPausedNow
    /**
     * Off Wi-Fi, both the "ondemand" and "disabled" preferences count as on-demand;
     * "ondemand_video_only" is reported separately by isOnDemandVideoOnly.
     */
    val isOnDemand: Boolean
        get() = !isWifi && ("ondemand" == mobileData || "disabled" == mobileData)
    val isOnDemandVideoOnly: Boolean
        get() = !isWifi && "ondemand_video_only" == mobileData

    val networkTypeName: String
        get() {
            // Availability is checked first, so a "disabled" mobile preference reports "none" even
            // when a cellular link exists.
            if (!isNetworkAvailable) {
                return "none"
            } else if (isWifi) {
                return "wifi"
            } else if (telephony == null) {
                return "unknown"
            } else {
                // Maps the telephony network type to a short label; any type not listed gives
                // "unknown".
                when (telephony.networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS -> return "gprs"
                    TelephonyManager.NETWORK_TYPE_EDGE -> return "edge"
                    TelephonyManager.NETWORK_TYPE_UMTS -> return "umts"
                    TelephonyManager.NETWORK_TYPE_HSDPA -> return "hsdpa"
                    TelephonyManager.NETWORK_TYPE_HSPA -> return "hspa"
                    TelephonyManager.NETWORK_TYPE_CDMA -> return "cdma"
                    TelephonyManager.NETWORK_TYPE_EVDO_0 -> return "evdo_0"
                    TelephonyManager.NETWORK_TYPE_EVDO_A -> return "evdo_a"
                    TelephonyManager.NETWORK_TYPE_EVDO_B -> return "evdo_b"
                    TelephonyManager.NETWORK_TYPE_1xRTT -> return "1xRTT"
                    TelephonyManager.NETWORK_TYPE_HSUPA -> return "hudpa"
                    TelephonyManager.NETWORK_TYPE_HSPAP -> return "hspap"
                    TelephonyManager.NETWORK_TYPE_IDEN -> return "iden"
                    TelephonyManager.NETWORK_TYPE_EHRPD -> return "ehrpd"
                    TelephonyManager.NETWORK_TYPE_LTE -> return "lte"
                    else -> return "unknown"
                }
            }
        }

    /**
     * Counts a subscription as a background request from subscribe until unsubscribe, so the pause
     * interceptor lets its HTTP calls through. It shares the counter with getScheduler's tracked
     * actions.
     */
    fun <T> backgroundRequestTracker(requestType: String): Observable.Transformer<T, T> =
            Observable.Transformer<T, T> { observable ->
                observable
                        .doOnSubscribe {
                            backgroundRequests.addAndGet(1).let {
                                log("Starting background request, count is ${it} (${requestType})")
                            }
                        }
                        .doOnUnsubscribe {
                            backgroundRequests.decrementAndGet().let {
                                log("Ending background request, count is ${it} (${requestType})")
                            }
                        }
            }

    /**
     * Only the paused flag changes; enabled and Wi-Fi keep their last values, and an event is
     * posted only if paused was set before.
     */
    fun resumeNetworking() {
        updateState(enabled, false, onWifi)
    }

    fun pauseNetworking() {
        updateState(enabled, true, onWifi)
    }

    /**
     * Synchronized, so the receiver and the pause and resume callers apply all three flags
     * together. Repeated calls with the same values post nothing.
     */
    @Synchronized
    fun updateState(enabled: Boolean, paused: Boolean, onWifi: Boolean) {
        if (this.enabled != enabled || this.paused != paused || this.onWifi != onWifi) {
            this.enabled = enabled
            this.paused = paused
            this.onWifi = onWifi
            networkStatus.post(if (shouldUseNetwork) NetworkAvailable(isWifi) else NetworkUnavailable())
        }
    }

    fun logWebRequest(url: String) {
        // Beacon URLs are not logged.
        if (url.startsWith("https://beacon.service.example/")) {
            return
        }
        log("web request: " + url)
    }

    fun createRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        // Because this header is set explicitly, OkHttp leaves the body encoded, which is why
        // openResponseStream decodes gzip and deflate itself.
        builder.header("Accept-Encoding", "gzip, deflate")
        return builder
    }

    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // Only a warning: the stack trace is printed and the stream is still opened.
        if (DisplayUtil.isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }

        if (response == null) {
            throw IOException("null response")
        }
        val entity = response.body() ?: throw IOException("null response entity")

        log("request input " + response.request().url())
        var inputStream = entity.byteStream()

        // With no Content-Encoding header, the raw body stream is returned. The match is
        // case-insensitive, so "GZIP" also works, and any other encoding throws.
        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null) {
            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                inputStream = GZIPInputStream(inputStream)
            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                inputStream = InflaterInputStream(inputStream)
            } else {
                throw IOException("unknown content encoding: " + contentEncoding)
            }
        }
        return inputStream
    }

    fun getJobId(response: Response?): String? {
        // Returns null when either the response or its FL-JOB-ID header is missing.
        return response?.header("FL-JOB-ID")
    }

    private val random = Random()
    private val jobIdChars = "abcdefghijklmnopqrstuvwxyz0123456789"

    @Synchronized fun generateJobId(): String {
        // An id is "a-" plus 8 characters drawn from 36 lowercase letters and digits, 10
        // characters in all, which fits the builder's initial capacity.
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(jobIdChars[random.nextInt(jobIdChars.length)])
        }
        return sb.toString()
    }

    /**
     * Returns an IO scheduler whose actions count as background requests while they run, so work
     * observed on it (for example image downloads) still reaches the network during a pause.
     */
    fun getScheduler(taskName: String): Scheduler = object : Scheduler() {
        override fun createWorker(): Worker {
            // Each worker wraps its own IO worker and passes unsubscribe and its status straight
            // through to it.
            val worker = Schedulers.io().createWorker()
            return object : Worker() {
                // Both schedule variants wrap the action, so a delayed action is counted only
                // while it runs, not while it waits.
                override fun schedule(action: Action0): Subscription = worker.schedule(trackedAction(taskName, action))

                override fun schedule(action: Action0, delayTime: Long, unit: TimeUnit): Subscription =
                        worker.schedule(trackedAction(taskName, action), delayTime, unit)

                override fun unsubscribe() = worker.unsubscribe()

                override fun isUnsubscribed(): Boolean = worker.isUnsubscribed
            }
        }
    }

    /**
     * Increments before the action and decrements in finally, so the count drops even when the
     * action throws.
     */
    private fun trackedAction(taskName: String, action: Action0): Action0 = Action0 {
        log("Starting background request, count is ${backgroundRequests.incrementAndGet()} (${taskName})")
        try {
            action.call()
        } finally {
            log("Ending background request, count is ${backgroundRequests.decrementAndGet()} (${taskName})")
        }
    }

    companion object
}
