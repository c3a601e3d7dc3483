/*
 * Runs the app's one-time startup when Android creates this content provider, which happens before
 * Application.onCreate, and exposes the same initialize entry point for other callers. Steps run
 * in dependency order: Firebase and remote config activation, logging, JSON type registration,
 * debug tooling, the FlipboardManager singleton, usage tracking, widgets, then a remote config
 * fetch. isInitialized turns later calls into no-ops once setup has passed the point where it is
 * set. Any failure is rethrown wrapped, with the message naming the thread if the caller was off
 * the main thread.
 */
package flipboard.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import flipboard.abtest.RemoteConfigFlags
import flipboard.json.Json
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.resources.BuildConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Log
import flipboard.widget.FlipboardWidgetManager

class CoreInitializer : ContentProvider() {

    override fun onCreate(): Boolean {
        // The provider is being created here, so its context is non-null; returning true reports a
        // successful load.
        initialize(context!!)
        return true
    }

    /**
     * The provider serves no data: query, getType and insert return null, and delete and update
     * return 0.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object {
        val isDebugBuild = false
        var isInitialized = false

        @JvmStatic
        fun initialize(context: Context) {
            // Guards against running setup twice when both the provider and another caller invoke
            // initialize.
            if (isInitialized) return

            try {
                val appContext = context.applicationContext
                FirebaseApp.initializeApp(appContext)
                com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched()
                Log.init(appContext)

                Json.init(TocSection::class.java, UserState.Data::class.java, UserState.MutedAuthor::class.java)

                // Debug tooling supplied through the build configuration
                BuildConfig.STETHO.initialize(appContext)

                // The no-argument Handler binds to the calling thread's Looper, so this must run
                // on a thread that has one, normally the main thread.
                val flipboardManager = FlipboardManager(appContext, Handler(), Thread.currentThread(), BuildConfig.STETHO.createClient())
                flipboardManager.onStart()

                // Must follow FlipboardManager.onStart because it reads FlipboardManager.instance
                // for the network client.
                FlipboardUsageManager(appContext, FlipboardManager.instance.networkManager.client)
                UsageEvent.getUsageManager = UsageManagerProvider
                FlipboardWidgetManager(appContext)

                // Set before the remote config fetch, so a later call skips setup even if that
                // fetch throws.
                isInitialized = true

                if (isDebugBuild) {
                    BuildConfig.STETHO.release(context)
                }
                RemoteConfigFlags.fetchRemoteConfig()
            } catch (throwable: Throwable) {
                // Off the main thread, the failure is wrapped with a message naming both threads;
                // on the main thread a generic message is used.
                if (Thread.currentThread() != Looper.getMainLooper().thread) {
                    throw RuntimeException("Called from wrong thread (${Thread.currentThread()} instead of ${Looper.getMainLooper().thread})", throwable)
                }
                throw RuntimeException("Something went wrong while initializing", throwable)
            }

        }
    }
}
