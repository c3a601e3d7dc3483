/*
 * Keeps a debug log of requests. Its interceptor lets each request proceed, and for API requests
 * that got a response it fills a RequestLogEntry with the job id, method, status, size and parsed
 * body, then writes the entry as a JSON file. Files live in a requestLogs folder under the app
 * cache, which writeEntry trims to the 50 newest, and loadEntries reads them back newest first.
 * Errors while logging are stored in the entry instead of reaching the caller, while a network
 * IOException is rethrown unchanged.
 */
package flipboard.io

import android.support.v4.util.ArrayMap
import flipboard.json.Json
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object RequestLogger {

    private object RequestLogInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response? {
            val request = chain.request()
            val entry = RequestLogEntry()
            entry.url = request.url().toString()
            entry.startTimeUTC = System.currentTimeMillis()
            var e: IOException? = null
            var response: Response? = null
            try {
                response = chain.proceed(request)
                // Switches to the response's request URL, which can differ from the original after
                // redirects.
                entry.url = response?.request()?.url()?.toString() ?: request.url().toString()
            } catch (ioe: IOException) {
                e = ioe
            }
            // Only API requests that got a response are logged; a failed proceed leaves response
            // null, so nothing is written for that request.
            if (entry.isFlipboardApiRequest && null != response) {
                try {
                    entry.flJobId = FlipboardManager.instance.networkManager.getJobId(response)
                    entry.httpMethod = request.method()
                    if (e != null) {
                        val m: ArrayMap<String, Any> = ArrayMap()
                        m.put("exception", e)
                        entry.response = m
                    } else {
                        entry.statusCode = response.code()
                        // Peeks rather than reads, so the body is left for the caller; the
                        // recorded size is that of the bytes as received, before decoding.
                        val body = response.peekBody(Integer.MAX_VALUE.toLong())
                        entry.responseSizeBytes = body.contentLength()
                        var stream = body.byteStream()
                        // Decodes like NetworkClient.openResponseStream, except that an unknown
                        // encoding is parsed as is instead of failing.
                        val contentEncoding = response.header("Content-Encoding")
                        if (contentEncoding != null) {
                            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                                stream = GZIPInputStream(stream)
                            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                                stream = InflaterInputStream(stream)
                            }
                        }

                        val url = entry.url
                        // updateFeed responses are read as one JSON map per line and kept as a
                        // list under "streamed".
                        if (url.contains("updateFeed")) {
                            val items = Json.lineIterator(stream,
                                    Map::class.java as Class<out Map<*, *>>?)
                            try {
                                val list : ArrayList<Any> = ArrayList()
                                while (items.hasNext()) {
                                    list.add(items.next())
                                }
                                val m : ArrayMap<String, Any> = ArrayMap()
                                m.put("streamed", list)
                                entry.response = m
                            } catch (oom: OutOfMemoryError) {
                                Log.MAIN.error("Out of memory parsing network request response for debugging, %s", oom)
                                oom.printStackTrace()
                                val m : ArrayMap<String, Any> = ArrayMap()
                                m.put("client-side error", "out of memory while parsing for this log entry")
                                entry.response = m
                            } finally {
                                // The line iterator is closed whether parsing finished, ran out of
                                // memory or threw.
                                items?.close()
                            }
                        } else {
                            entry.response = Json.fromStreamType(stream, Map::class.java)
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while filling the entry is kept as its message, and the entry is
                    // still written below.
                    e.printStackTrace()
                    Log.MAIN.debug("Request was: " + entry.url)
                    val m: ArrayMap<String, Any?> = ArrayMap()
                    m.put("client-side error", e.message)
                    entry.response = m
                }
                entry.finished = true
                writeEntry(entry)
            }
            // The network failure is rethrown after logging, so callers see the same IOException
            // they would without this interceptor.
            if (e != null) {
                throw e
            }
            return response
        }
    }

    /**
     * Synchronized, so each write and the trim after it run one at a time.
     */
    @Synchronized private fun writeEntry(entry: RequestLogEntry) {
        // The name joins the start and write times, e.g. 1000-1250.json for a request started at
        // 1000 ms and written at 1250 ms.
        val filename = entry.startTimeUTC.toString() + "-" + System.currentTimeMillis() + ".json"
        val file = File(logDir, filename)
        file.delete()
        Json.writeFile(entry, file)
        // Sorts newest first by modification time and deletes everything after the first 50; with
        // 53 files, for example, the 3 oldest are deleted.
        logDir.listFiles()?.sortedWith(Comparator<File> { o, o1 -> compareValues(o1!!.lastModified(), o!!.lastModified()) })
                ?.drop(50)?.forEach { it?.delete() }
    }

    val interceptor: Interceptor = RequestLogInterceptor

    private val logDir: File = File(FlipboardManager.instance.appContext.cacheDir, "requestLogs")

    init {
        // A plain file at the folder's path is removed first so that mkdirs can create the
        // directory.
        if (logDir.isFile()) {
            logDir.delete()
        }
        logDir.mkdirs()
    }

    fun loadEntries(): List<RequestLogEntry> {
        // Entries come back newest first. When the folder can't be listed the result is an empty
        // list, and files for which readFile returns null are skipped.
        return logDir.listFiles()?.sortedWith(Comparator<File> { o, o1 -> compareValues(o1!!.lastModified(), o!!.lastModified()) })
                ?.map {
                    Json.readFile(it, RequestLogEntry::class.java)
                }?.filterNotNull()
                ?: listOf()
    }
}
