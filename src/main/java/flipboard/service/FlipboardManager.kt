package flipboard.service

import android.os.AsyncTask
import android.os.Build
import com.flipboard.bridge.WebViewBridgeOptions
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import flipboard.json.Json
import flipboard.json.TypeReference
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.Format
import flipboard.toolbox.Util
import flipboard.toolbox.subscribeOnComputation
import flipboard.util.CrashReporter
import flipboard.util.ImageLoader
import flipboard.util.Log
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import java.io.File
import java.util.Locale

class FlipboardManager {

    private class ActivityFetcherFactory : () -> ActivityFetcher {
        override operator fun invoke(): ActivityFetcher = ActivityFetcher()
    }

    private class ChromebookCheck : () -> Boolean {
        private fun isChromebook(): Boolean {
            val pm = getInstance().appContext.packageManager
            return pm.hasSystemFeature("org.chromium.arc.device_management")
        }

        override operator fun invoke(): Boolean = isChromebook()
    }

    private class FlapApiRepositoryFactory()
        : () -> FlapApiRepository {
        override operator fun invoke(): FlapApiRepository = FlapApiRepository()
    }
    private class FunctionAction(
            private val action: () -> Unit
    ) : Action0 {
        override fun call() {
            action()
        }
    }

    private class MapTypeToken  : TypeReference<Map<String, *>>()

    private class StringMapTypeToken : TypeReference<Map<String, Any>>()

    private class StringListTypeToken : TypeReference<List<String>>()

    private class HashComputation(
            private val r: String
    ) : () -> String {
        override operator fun invoke(): String = Util.sha1(r + "HASH_SALT_PLACEHOLDER")
    }

    private class LogMessageFunction (
            private val logger: Log
    ) : (String) -> Unit {
        override operator fun invoke(message: String) {
            logger.debug(message)
        }
    }

    private class ShouldDisableNetworking : () -> Boolean {
        override operator fun invoke(): Boolean = ConfigProvider.getConfig().disableNetworkingWhenPaused
    }

    private class JsonConverter : WebViewBridgeOptions {

        override fun <T> toJson(src: T): String {
            return Json.toJson(src)
        }

        override fun <T> fromJson(json: String, classOfT: Class<T>): T {
            return Json.fromJson(json, classOfT)
        }
    }

    private inner class CommentaryCallback(
            private val itemMap: HashMap<String, FeedItem>,
            private val callback: Flap.CommentaryCallback?,
            private val pendingItems: ArrayList<FeedItem>
    ) : Flap.CommentaryCallback {
        private var errorCount = 0

        internal inner class RetryRunnable : Runnable {
            override fun run() {
                flap.fetchCommentary(user, pendingItems, this@CommentaryCallback)
            }
        }

        override fun onSuccess(result: CommentaryResult?) {
            if (result != null && result.items != null) {
                for (i in result.items!!) {
                    val item = itemMap[i.id]
                    if (item == null) {
                        serviceLog.warn("Null item for %s", i.id)
                        continue
                    }
                    if (item.commentary.commentary != null && i.commentary != null) {
                        val newCommentary = i.commentary
                        // Earlier Twitter comments missing from the new result are carried over
                        val mergedCommentary = ArrayList<Commentary>()
                        mergedCommentary.addAll(newCommentary)
                        for (comment in item.commentary.commentary) {
                            if ("twitter" == comment.service) {
                                var foundMatch = false
                                for (newComment in newCommentary) {
                                    if (!Util.isBlank(comment.text) && !Util.isBlank(newComment.text)
                                            && comment.text == newComment.text) {
                                        foundMatch = true
                                        break
                                    }
                                }
                                if (!foundMatch) {
                                    mergedCommentary.add(comment)
                                    i.commentCount = i.commentCount + 1
                                }
                            }
                        }
                        i.commentary = mergedCommentary
                    }
                    item.setNewCommentary(i)
                }
            }
            callback?.onSuccess(result)
        }

        override fun onError(msg: String) {
            Log.MAIN.warn("Failed to get commentary: %s", msg)
            errorCount++
            if (errorCount <= 2 && networkManager.isNetworkAvailable()) {
                Log.MAIN.info("    retrying...")
                postDelayed(2000, RetryRunnable())
            }
            callback?.onError(Format.format("%s;retrying:%s", msg, errorCount <= 2))
        }
    }

    private class RunnableAction(
            private val r: Runnable
    ) : Action0 {
        override fun call() {
            r.run()
        }
    }
    
    private class CommentaryFilter : Func1<NetworkState, Boolean> {
        override fun call(c: NetworkState): Boolean {
            return c is NetworkAvailable
        }
    }

    private class OutOfMemoryHandler : Action1<OutOfMemoryError> {
        override fun call(e: OutOfMemoryError) {
            ImageLoader.trimMemory()
            CrashReporter.reportException(e, "Trying to avoid crash")
        }
    }

    private class ActivityHandler : (CommentaryResult) -> Unit {
        override operator fun invoke(activity: CommentaryResult) {
        }
    }

    private class TaskRunner : Action1<Runnable> {
        override fun call(task: Runnable) {
            task.run()
        }
    }
    private class MapWriterThread(private val map: Map<*, *>, private val dest: File, name: String)
        : Thread(name) {

        override fun run() {
            Json.writeFile(map, dest)
        }
    }

    private class ActionRunner : Action1<() -> Unit> {
        override fun call(action: () -> Unit) {
            action()
        }
    }

    private class UseSystemFontCheck : () -> Boolean {
        override operator fun invoke(): Boolean {
            val sdkVersion = Build.VERSION.SDK_INT
            return sdkVersion < Build.VERSION_CODES.LOLLIPOP && ConfigProvider.getConfig().systemFontLanguages?.contains(Locale.getDefault().language) != false
        }
    }

    private class SubscribeEmptyTask : AsyncTask<Any, Any, Any>() {
        protected override fun doInBackground(vararg params: Any): Any {
            return Observable.empty<Any>().subscribeOnComputation().subscribe()
        }
    }
}
