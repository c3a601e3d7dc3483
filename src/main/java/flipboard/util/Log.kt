/*
 * Provides named loggers that write through android.util.Log under one tag and split long messages
 * into 2048-character chunks. Each Log formats its message with Format.format, adds its name as a
 * prefix unless it is main, and drops messages while disabled. Toggling enabled stores the name in
 * the logs preferences, so the log comes back on in a later run. The companion keeps a name-to-log
 * map that is filled lazily from those preferences, so init must set logPrefs before the first
 * getLog for saved states to load. Loading the companion also installs a default
 * uncaught-exception handler, which records the crash before passing it to the previous handler.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.ArrayMap
import flipboard.toolbox.Format
import flipboard.toolbox.subscribeOnIo
import flipboard.usage.FlipboardUsageManager
import rx.Observable

class Log(val name: String, enabled: Boolean) {

    /**
     * The constructor value is assigned directly, without this setter, so creating a log never
     * writes preferences. Setting the same value does nothing. A change stores true or removes the
     * key, then announces itself at debug level, even when turning off. The setter reads logPrefs,
     * so it throws if init has not run.
     */
    @get:JvmName("isEnabled")
    var enabled = enabled
        set(value) = if (field == value) {
        } else {
            field = value
            logPrefs.edit()
                    .apply {
                        if (value) putBoolean(name, true) else remove(name)
                    }
                    .apply()
            writeChunks(Level.DEBUG, Format.format("%s: logging %s", name, if (value) "on" else "off"))
        }

    /**
     * Synchronized on this Log, so the chunks of one message are not interleaved with another
     * message from the same log. A log named net writes net: followed by the message.
     */
    @Synchronized
    private fun logInternal(level: Level, s: String, vararg os: Any?) = if (enabled) {
        var d = Format.format(s, *os)
        d = if (name == "main") d else Format.format("%s: %s", name, d)
        writeChunks(level, d)
    } else {
    }

    fun debug(format: String, vararg args: Any?) {
        logInternal(Log.Level.DEBUG, format, *args)
    }

    fun info(format: String, vararg args: Any?) {
        logInternal(Log.Level.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logInternal(Log.Level.WARN, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        logInternal(Log.Level.ERROR, format, *args)
    }

    /**
     * Writes the message as it is (not as a format) at debug level.
     */
    fun d(message: String) {
        // Passing the message as an argument keeps any % in it from being read as a format
        // specifier.
        logInternal(Log.Level.DEBUG, "%s", message)
    }

    /**
     * Formats with Format.format at debug level, like debug.
     */
    fun d(format: String, vararg args: Any?) {
        logInternal(Log.Level.DEBUG, format, *args)
    }

    fun d(t: Throwable, message: String) {
        logInternal(Log.Level.DEBUG, "%s\n%-E", message, t)
    }

    /**
     * Builds the message only while this log is enabled.
     */
    inline fun d(message: () -> String) {
        if (enabled) d(message())
    }

    /**
     * log { "..." } is the same as log.d { "..." }.
     */
    inline operator fun invoke(message: () -> String) = d(message)

    fun debugThrowable(t: Throwable) {
        debug("%-E", t)
    }

    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
    }

    /**
     * Each step has its own catch, so a failure in usage reporting does not stop the crash record.
     * Neither failure stops the previous default handler from receiving the crash.
     */
    private object UncaughtLogHandler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            try {
                FlipboardUsageManager.reportCrash(thread, throwable)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            try {
                CrashFlusher.recordCrash()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            defaultHandler.uncaughtException(thread, throwable)
        }

    }

    companion object {

        val logTag = "flip"

        /**
         * Built on first use from every key saved in logPrefs, so logs enabled in an earlier run
         * come back on; logPrefs is set by init before then, except for a receiver that its host
         * creates before the app's providers.
         */
        private val logsLazy = lazy {
            ArrayMap<String, Log>().apply {
                // If logPrefs is not set yet, the map starts empty. The lazy never runs again, so
                // saved names stay off for the rest of the process.
                for (name in if (::logPrefs.isInitialized) logPrefs.all.keys else emptySet<String>()) {
                    val log = Log(name, true)
                    put(log.name, log)

                }
            }
        }

        /**
         * MAIN is built directly and is never put into logMap. getLogNames doesn't list it, and
         * getLog("main") returns a different instance.
         */
        @JvmField val MAIN = Log("main", true)

        /**
         * This is captured before the init block below replaces it. Initializers run in textual
         * order, so swapping the two would make UncaughtLogHandler forward to itself.
         */
        val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        init {
            Thread.setDefaultUncaughtExceptionHandler(Log.UncaughtLogHandler)
        }

        /**
         * Each key in these preferences is a log name that is kept on, and its stored value is
         * always true.
         */
        lateinit var logPrefs: SharedPreferences

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)

        }

        private val logMap: MutableMap<String, Log>
            get() = logsLazy.value

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun getLog(name: String, enabled: Boolean = false): Log = logMap.getOrPut(name) { Log(name, enabled) }

        @JvmStatic
        @Synchronized
        fun getLogNames(): Collection<String> = logMap.keys.sorted()

        /**
         * Writes to the main log at the given level.
         */
        @JvmStatic
        fun log(level: Level, format: String, vararg args: Any?) {
            // Goes through MAIN, so the message is dropped while MAIN is disabled and gets no name
            // prefix.
            MAIN.logInternal(level, format, *args)
        }

        /**
         * Each piece of at most 2048 characters is its own android.util.Log call; for example,
         * 5000 characters go out as 2048, 2048 and 904. An empty message writes nothing.
         */
        fun writeChunks(level: Log.Level, message: String) {
            val MAX_SIZE = 2048
            val length = message.length
            var offset = 0
            while (offset < length) {
                val remaining = length - offset
                val writeSize = Math.min(remaining, MAX_SIZE)
                val chunk = message.substring(offset, offset + writeSize)
                when (level) {
                    Log.Level.DEBUG -> android.util.Log.d(logTag, chunk)
                    Log.Level.INFO -> android.util.Log.i(logTag, chunk)
                    Log.Level.WARN -> android.util.Log.w(logTag, chunk)
                    Log.Level.ERROR -> android.util.Log.e(logTag, chunk)
                }

                offset += writeSize
            }

        }

        @JvmStatic
        fun writeFormatted(level: Log.Level, format: String, vararg args: Any?) {
            val MAX_SIZE = 2048
            val s = Format.format(format, *args)
            val length = s.length
            var offset = 0
            while (offset < length) {
                val remaining = length - offset
                val writeSize = Math.min(remaining, MAX_SIZE)
                val chunk = s.substring(offset, offset + writeSize)
                when (level) {
                    Log.Level.DEBUG -> android.util.Log.d("flipapi", chunk)
                    Log.Level.INFO -> android.util.Log.i("flipapi", chunk)
                    Log.Level.WARN -> android.util.Log.w("flipapi", chunk)
                    Log.Level.ERROR -> android.util.Log.e("flipapi", chunk)
                }

                offset += writeSize
            }

        }

        @JvmStatic
        fun maskSecret(unmaskedDigits: Int, secret: String?): String {

            if (secret == null) return "n/a"

            val masked = when {
                secret.length > unmaskedDigits -> secret.substring(secret.length - unmaskedDigits, secret.length)
                else -> secret
            }

            val prefix = when {
                secret.length > unmaskedDigits -> "****"
                else -> "*"
            }

            return "" + prefix + masked
        }

        /**
         * Reads logMap.size once the empty observable completes, on the scheduler subscribeOnIo
         * sets, so the first lazy load of the map happens there. The size itself is discarded.
         */
        fun subscribeLogSize() = subscribeOnIo(Observable.empty<Any>())
                .doOnCompleted { logMap.size }
                .subscribe()
    }
}
