/*
 * Loads the app config from the watched "config.json", keeps the parsed setting in cachedConfig
 * and posts each non-null setting to configSubject subscribers. The first getConfig call, under
 * configLock, subscribes ConfigLoadAction to the watched file so that reloads are parsed again and
 * stored, then parses the file once before returning. Parsing merges the device's "idioms" section
 * into the top level and builds a ConfigSetting. It then writes a processed copy on an IO thread
 * and records the file's last-modified header in preferences, so a later parse with the same
 * header reads that copy instead.
 */
package flipboard.service

import flipboard.json.Json
import flipboard.json.TypeReference
import flipboard.model.ConfigSetting
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.EventRelay
import flipboard.toolbox.getMap
import flipboard.toolbox.subscribeOnIo
import flipboard.util.CrashReporter
import rx.Observable
import rx.functions.Action1
import java.io.File

/**
 * Holds the [ConfigSetting] parsed from the watched config file and publishes it again
 * whenever the watched file is reloaded.
 */
object ConfigStore {

    private var cachedConfig: ConfigSetting? = null
    private val configSubject = EventRelay<ConfigSetting>()
    private val configLock = Any()

    @JvmStatic
    fun getConfigSubject() = configSubject

    /**
     * Stores the config; only a non-null config is posted to subscribers.
     */
    private fun updateConfig(setting: ConfigSetting?) {
        cachedConfig = setting
        setting?.let {
            configSubject.post(it)
        }
    }

    @JvmStatic
    fun getConfig(): ConfigSetting {
        synchronized(configLock) {
            var setting = cachedConfig
            // A default ConfigSetting is returned without being cached, so the next call runs the
            // whole load again.
            if (setting == null) {
                val watchedFile = FlipboardManager.instance.getWatchedFile("config.json")
                watchedFile.observe().doOnNext(ConfigLoadAction).subscribe()
                setting = watchedFile.parseConfigFile()
                setting?.let {
                    updateConfig(it)
                }
                if (setting == null) {
                    setting = ConfigSetting()
                    CrashReporter.reportException(IllegalStateException("Didn't have a valid config.json at launch"))
                }
            }
            return setting
        }
    }

    private object ErrorLogAction :
        Action1<Throwable> {
        override fun call(error: Throwable) {
            logError(error)
        }

        fun logError(error: Throwable) {
            error.printStackTrace()
        }
    }

    private object ConfigLoadAction :
        Action1<WatchedFile> {
        override fun call(watchedFile: WatchedFile) {
            onConfigFetched(watchedFile)
        }

        fun onConfigFetched(watchedFile: WatchedFile) {
            watchedFile.parseConfigFile()?.let {
                updateConfig(it)
            }
        }

    }

    /**
     * Parses the watched config file and applies the overrides for the current device idiom.
     * The result is written to a processed copy, which is reused while the file's last-modified
     * header matches the stored one.
     */
    private fun WatchedFile.parseConfigFile(): ConfigSetting? {
        val file = this.localFile
        val processedFile = File("${file.absolutePath}_processed")
        // The processed copy is reused only when the file's current header equals the one stored
        // after the last write; if that copy is missing or unreadable, parsing falls through to
        // the raw bytes.
        if (cacheHeaders.second == FlipboardManager.instance.preferences.getString("pref_key_config_json_last_modified_timestamp", null)) {
            processedFile.takeIf { it.exists() }?.let {
                Json.readFile(it, ConfigSetting::class.java)?.let {
                    return@parseConfigFile it
                }
            }
        }
        this.readBytes().let { bytes ->
            object : TypeReference<Map<String, Any>>() {}.type.let { type ->
                try {
                    // Don't crash the app on invalid config files.
                    Json.fromBytesType(bytes, type) as MutableMap<String, Any?>?
                } catch (err: Exception) {
                    // A malformed file yields null here, which skips the merge and ends at the
                    // final return null.
                    null
                }
            }?.let { map ->
                val diffKey = FlipboardManager.instance.deviceType
                if ("idioms" in map) {
                    map.getMap("idioms").let {
                        // For device type X, {a:1, idioms:{X:{a:2}}} becomes {a:2}; when X has no
                        // entry, "idioms" stays in the map unchanged.
                        if (diffKey in it) {
                            it.getMap(diffKey).let {
                                map.putAll(it)
                                map.remove("idioms")
                            }
                        }
                    }
                }
                // The merged map is turned into a ConfigSetting by a JSON round trip; also()
                // schedules the processed write without delaying the return.
                return Json.fromJson(
                    Json.toJson(map),
                    ConfigSetting::class.java
                )?.also { setting ->
                    Observable.just(processedFile)
                        .subscribeOnIo()
                        .doOnNext(object : Action1<File> {
                            override fun call(file: File) {
                                // The file is written before the header is stored, so if the write
                                // throws, the preference is not updated and ErrorLogAction prints
                                // the error.
                                Json.writeFile(setting, processedFile)
                                FlipboardManager.instance.preferences
                                    .edit()
                                    .putString(
                                        "pref_key_config_json_last_modified_timestamp",
                                        this@parseConfigFile.cacheHeaders.second
                                    ).apply()
                            }
                        }).doOnError(ErrorLogAction).subscribe(EmptySubscriber())
                }
            }
        }
        return null
    }
}
