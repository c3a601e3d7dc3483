package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.Okio
import java.util.zip.Deflater

/**
 * Wraps a [RequestBody] and deflates its content while writing.
 */
class GzipRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val gzipSource = Okio.buffer(DeflaterSink(sink, Deflater()))
        // Closing the buffer finishes the deflate stream and writes its trailer to the sink.
        gzipSource.use {
            requestBody.writeTo(it)
        }
    }

    // The compressed length is not known in advance.
    override fun contentLength(): Long {
        // -1 tells OkHttp the length is unknown, so the body is sent without a fixed length.
        return -1
    }
}
