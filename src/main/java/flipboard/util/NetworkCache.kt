/*
 * Fetches URLs as bytes through a shared OkHttp client backed by a disk cache, and chooses where
 * cache directories live. The lazy downloadCache and clientWithCache are built on first use from
 * FlipboardManager's app context and network client. getCacheDir picks external or internal
 * storage from a preference and can schedule the unused directory for deletion. The Observable
 * methods run the blocking call on the io scheduler, while fetchBytesAndType, fetchBytesWithType
 * and isReachable block the calling thread. Caught IOExceptions are printed and turned into null
 * or false.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.Util
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.subscribeOnIo
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import rx.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object NetworkCache {
    /**
     * The size limit is 32 * 1024 * 1024 = 33,554,432 bytes. The directory comes from getCacheDir
     * with clearExisting true, so the directory that was not chosen is deleted once the app is
     * ready.
     */
    private val downloadCache by lazy {
        Cache(getCacheDir(FlipboardManager.instance.appContext, "download-cache", true), 32 * 1024 * 1024L)
    }

    /**
     * Built with newBuilder from networkManager.client, so it keeps that client's settings and
     * adds the interceptors and the cache on top.
     */
    private val clientWithCache by lazy {
        val networkManager = FlipboardManager.instance.networkManager
        val builder = networkManager.client.newBuilder()
        // A network interceptor, so the cache stores each response with the long max-age it sets.
        builder.networkInterceptors().add(CacheControlInterceptor())
        builder.addInterceptor { chain ->
            val request = chain.request()
            val requestUrl = request.url().toString()
            chain.proceed(request.newBuilder().url(requestUrl).build())
        }
        builder.cache(downloadCache)
        builder.build()
    }

    fun getCacheDir(context: Context, cacheDirName: String, clearExisting: Boolean): File {
        // cache_location defaults to external; only the value internal forces internal storage.
        val cacheLocation = Preferences.globalSharedPrefs.getString("cache_location", "external")
        var internalCacheDir = context.getDir(cacheDirName, Context.MODE_PRIVATE)
        var cacheDir: File? = context.getExternalFilesDir(cacheDirName)
        // A null or unreadable external directory counts as absent, which sends the choice to the
        // internal directory.
        if (cacheDir == null || !cacheDir.canRead()) {
            cacheDir = null
        }

        // the directory that is not used is cleared once the app is ready
        val result: File
        val toDelete: File?
        if (cacheDir != null && cacheLocation != "internal") {
            result = cacheDir
            toDelete = internalCacheDir
        } else {
            result = internalCacheDir
            toDelete = cacheDir
        }
        // toDelete can be null here when no usable external directory was found.
        if (clearExisting) {
            FlipboardManager.instance.runWhenReady {
                Util.deleteRecursively(toDelete)
            }
        }
        return result
    }

    @JvmStatic
    fun fetchBytes(url: String): Observable<Pair<ByteArray, String>> {
        // Uses clientWithCache, so responses may come from downloadCache; emits the bytes paired
        // with the content type as a string.
        return Observable.just(url).subscribeOnIo().flatMap { urlString -> fetchBytesWith(urlString, clientWithCache) }
    }

    fun fetchBytesWith(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        // A failed or unsuccessful fetch returns null, and the !! turns that into a
        // NullPointerException delivered as the observable's error.
        return Observable.just(url).subscribeOnIo().map { u -> fetchResponseBytes(u, client)!! }
    }

    private fun fetchResponseBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                val body = response.body() ?: return null
                val bytes = body.bytes()
                // The Content-Type is converted with toString, so a missing header becomes the
                // string null.
                val mimeType = body.contentType().toString()
                body.close()
                return Pair(bytes, mimeType)
            }
            // Only an unsuccessful response reaches this close; the successful path closes the
            // body instead.
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun fetchBytesAndType(url: String): Pair<ByteArray, MediaType>? {
        return fetchBytesWithType(url, clientWithCache)
    }

    fun fetchBytesWithType(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        try {
            // A cached copy answers first, so this serves preloaded content offline; unlike
            // fetchResponseBytes the status code is not checked.
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            val body = response.body() ?: return null
            val bytes = body.bytes()
            body.close()
            // An empty body is reported as null, the same as a failed request.
            return if (bytes.size > 0) {
                Pair(bytes, body.contentType())
            } else null
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    fun isReachable(url: String, client: OkHttpClient): Boolean {
        try {
            // FORCE_NETWORK skips the cache, so a cached copy cannot make an unreachable URL look
            // reachable.
            val response = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build()).execute()
            response.close()
            return response.isSuccessful
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    @JvmStatic
    fun fetchCounting(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Returns at once; count and byteCount grow only when the fetch emits, with byteCount
        // increased by the length of the downloaded array.
        fetchBytes(url).subscribe(object : EmptySubscriber<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    /**
     * The body is passed on open and unread, so the subscriber has to read and close it; an
     * IOException yields null.
     */
    fun fetchResponse(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return Observable.just(url).subscribeOnIo().map { u ->
            try {
                client.newCall(Request.Builder().url(u).build()).execute().body()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    @JvmStatic
    fun clearDownloadCache() {
        downloadCache.evictAll()
    }

}
