/*
 * Collects usage events, groups them into batches and posts each batch over HTTP. Batches that
 * can't be sent are kept on disk. submit pushes each event into eventBus. That pipeline closes a
 * batch after a quiet gap, form-encodes and deflates it, then hands it to upload. When upload
 * fails or is offline, the batch is appended to a file. networkBecameAvailable reads that file
 * back, deletes it and sends its events through the same deflate and upload path. Subclasses
 * supply serialization, product type, version and URL, and may override network state and the
 * upload hooks.
 */
package flipboard.toolbox.usage

import android.content.Context
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.events.EmptySubscriber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase: (UsageEvent) -> Unit = {},
        private val logToServer: (Throwable, String) -> Unit) {

    open val isChina: Boolean = false

    // Lives in the app's files directory, so cached batches survive restarts until they are read
    // back.
    private val usageCacheFile = File(context.filesDir, "usage-events.json")

    open val userId: Long
        get() = 0L
    open val sessionId: String?
        get() = null
    abstract val productType: UsageEvent.ProductType
    abstract val version: String
    open val network: String?
        get() = null
    open val referringCampaign: String?
        get() = null
    open val activatedVersion: String?
        get() = null
    open val runningExperiments: String?
        get() = null
    open val networkOperatorName: String?
        get() = null
    open val udid: String?
        get() = null
    open val contentGuideEdition: String?
        get() = null
    open val fromBriefing: Boolean?
        get() = null
    open val appMode: String?
        get() = null

    abstract fun serialize(obj: Any): String
    abstract fun serialize(obj: Any, out: OutputStream)
    abstract fun readValues(input: InputStream): List<UsageEvent>

    // Events are grouped into batches that are deflated and uploaded together
    val eventBus = SerializedSubject<UsageEvent, UsageEvent>(PublishSubject.create<UsageEvent>()).apply {
        // buffer closes a batch each time the debounced copy of the same stream fires, that is
        // after GROUPING_TIME ms with no new event. Events arriving less than 1000 ms apart keep
        // growing one batch.
        buffer(debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
            .map { deflate(it) }
            .subscribe { (list, bytes) -> upload(list, bytes) }
    }

    private fun deflate(list: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // The body is a single form field named data, holding the URL-encoded serialized list.
        // This matches the form content type set in upload.
        val str = "data=${HttpUtil.urlEncode(serialize(list))}".toByteArray()
        val compressed = HttpUtil.deflate(str)
        return Pair(list, compressed)
    }

    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    // Only grows in onResponse, so failed calls add nothing.
    val bytesTransferred = AtomicLong()

    // Computed once at construction. Example: UTC+5:30 with no DST gives (19800000 + 0) / 60 /
    // 1000 = 330.
    val utcOffsetMinutes: Int = with(Calendar.getInstance()) {
        (get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)) / 60 / 1000
    }

    // Every event enters the batching pipeline. When the flag is true, it is also passed to
    // sendToFirebase, which does nothing by default.
    fun submit(usageEvent: UsageEvent, doNotConvertToDdmm: Boolean) {
        eventBus.onNext(usageEvent)
        if (doNotConvertToDdmm) {
            sendToFirebase.invoke(usageEvent)
        }
    }

    private fun upload(usageEvents: List<UsageEvent>, deflated: ByteArray) {
        // An empty batch is dropped, for example when getAndEmptyCache found no file.
        if (usageEvents.isEmpty()) return

        if (isNetworkAvailable) {
            val request = Request.Builder().url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), deflated))
                    .build()
            // Paired with finishedUpload, which is called in both callbacks.
            startingUpload()
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finishedUpload()
                    addToCache(usageEvents)
                    // Recycling comes after addToCache, which has already written the events to
                    // the file.
                    UsageEvent.recycle(usageEvents)
                }

                override fun onResponse(call: Call, response: Response) {
                    finishedUpload()
                    if (!response.isSuccessful()) {
                        // A non-success status keeps the batch for a later retry, but its bytes
                        // are still counted below.
                        addToCache(usageEvents)
                    }
                    // contentLength is -1 when unknown, and a missing body also gives -1. max
                    // clamps both cases to 0.
                    val requestBytes = Math.max(0L, response.request().body()?.contentLength() ?: -1L)
                    val responseBytes = Math.max(0L, response.body()?.contentLength() ?: -1L)
                    bytesTransferred.addAndGet(requestBytes + responseBytes)
                    UsageEvent.recycle(usageEvents)

                    response.body()?.close()
                }
            })
        } else {
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
        }
    }

    // Synchronized so that concurrent failure callbacks append whole lines without interleaving.
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // Opened in append mode so earlier cached batches are kept; each event on its own
            // line, as readValues reads them back.
            FileOutputStream(usageCacheFile, true).use { out ->
                for (event in usageEvents) {
                    serialize(event, out)
                    out.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // The events are lost here; only their count and category/action pairs are logged.
            logToServer(e, "Missed ${usageEvents.size} events: ${usageEvents.map(this::getSimpleString)}")
        }
    }

    private fun getSimpleString(event: UsageEvent) = "${event.event_category}/${event.event_action}"

    // The file is deleted only after readValues returns. If reading throws, the file is kept.
    private fun getAndEmptyCache(): List<UsageEvent> {
        var values: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { inStream ->
                values = readValues(inStream).toList()
                usageCacheFile.delete()
            }
        }
        return values
    }

    fun networkBecameAvailable() {
        if (isNetworkAvailable) {
            // Runs on the io scheduler, so the file read, deflate and upload happen off the
            // caller's thread.
            Observable.just(null as Any?).subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map { deflate(it) }
                .doOnNext { (list, deflated) -> upload(list, deflated) }
                .subscribe(EmptySubscriber())
        }
    }

    protected open val isNetworkAvailable: Boolean
        get() = true

    protected open fun startingUpload() {
    }

    protected open fun finishedUpload() {
    }

    companion object {

        private const val GROUPING_TIME = 1000L

        /**
         * The app went to the background: events cached while offline are sent now, before
         * networking is paused. Does nothing until the shared manager is set.
         */
        @JvmStatic
        fun onAppBackgrounded() {
            UsageEvent.sharedUsageManager?.networkBecameAvailable()
        }

        @JvmStatic
        fun constructAppVersionString(versionName: String, internalVersion: Int, beta: Boolean, debug: Boolean): String {
            // Example: ("3.2", 4501, beta = true, debug = true) gives "3.2-4501d". Debug wins over
            // beta, and with neither flag the result is "3.2-4501".
            return "$versionName-$internalVersion${ if (debug) "d" else if (beta) "b" else ""}"
        }
    }
}
