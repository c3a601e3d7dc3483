/*
 * Loads the mraid.js asset as UTF-8 text once and returns that cached text on every later call.
 */
package flipboard.mraid

import android.content.Context
import okio.Okio
import java.nio.charset.Charset

object PageFlipper {
    private var cachedScript: String? = null

    @Synchronized
    fun loadScript(context: Context): String {
        if (cachedScript == null) {
            cachedScript = try {
                Okio.buffer(Okio.source(context.assets.open("mraid.js"))).use { `in` -> `in`.readString(Charset.forName("UTF-8")) }
            } catch (e: java.io.IOException) {
                // A read failure caches an empty string, so the asset is not read again in this
                // process.
                e.printStackTrace()
                ""
            }

        }
        return cachedScript!!
    }
}
