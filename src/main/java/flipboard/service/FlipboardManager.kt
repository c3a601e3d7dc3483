/*
 * Central per-process service object: the constructor registers the newest instance as current so
 * the static instance accessor reaches it, and onStart performs the global setup, reads the stored
 * device identity and drains actions queued by runWhenReady onto the main thread. It owns the
 * current User, whose setter persists identity, clears caches and broadcasts
 * SectionsAndAccountMessage values, plus lazily built services such as the network client, fonts
 * and the users database. Work goes to the main thread through the constructor's handler or to
 * background threads through Rx, and remote JSON files live in a watched-file map refreshed on a
 * timer and when the network returns.
 */
package flipboard.service

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import flipboard.json.Json
import com.flipboard.json.JsonSerializer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.abtest.ExperimentManager
import flipboard.abtest.Experiments
import flipboard.abtest.testcase.OOMTest
import flipboard.activities.FLPreferenceFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.LocaleHelper
import flipboard.app.flipping.FlipSettings
import flipboard.core.R
import flipboard.event.LogoutEvent
import flipboard.event.UserChangedEvent
import flipboard.event.bus.EventBus
import flipboard.fcm.FcmManager
import flipboard.gui.ProgressToast
import flipboard.gui.section.SectionTemplates
import flipboard.io.FavoritesRepository
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkClient
import flipboard.io.RequestLogger
import flipboard.io.SectionDataCache
import flipboard.json.TypeReference
import flipboard.media.MediaPlaybackBridge
import flipboard.model.CommentaryResult
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.RequestLogEntry
import flipboard.model.SectionPageTemplate
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.settings.Settings
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.Format
import flipboard.toolbox.ActivityTracker
import flipboard.toolbox.Util
import flipboard.toolbox.Observer
import flipboard.toolbox.getStringPref
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.toolbox.AppStateHelper
import flipboard.util.Log
import flipboard.util.ImageLoader
import flipboard.util.CrashReporter
import flipboard.util.LauncherShortcuts
import flipboard.util.NavigationHelper
import flipboard.util.ResourceIds
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.SwipeGestureTracker
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.EventRelay
import io.fabric.sdk.android.Fabric
import okhttp3.Interceptor
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.StringTokenizer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Regex
import com.flipboard.bridge.WebViewBridgeOptions
import flipboard.io.NetworkState
import flipboard.model.Commentary
import flipboard.toolbox.subscribeOnComputation
import rx.functions.Action0
import rx.functions.Func1

/**
 * The handler and uiThread decide where post and runOnUiThread deliver work and what isOnUiThread
 * reports; a non-null interceptor becomes the only entry of the network client's second
 * interceptor list.
 */
class FlipboardManager(val appContext: Context, private val handler: Handler, private val uiThread: Thread, interceptor: Interceptor?) {
    /**
     * Reported to login observers; the login failure callback picks among the failure values by
     * response code, error code and network availability.
     */
    enum class LoginMessage {
        SUCCEEDED, FAILED, MAINTENANCE, ACCOUNT_DISABLED, WRONG_CREDENTIALS, OFFLINE
    }

    /**
     * updateAccount reports FAILED_WITH_MESSAGE when the failure code is 0 and FAILED otherwise,
     * passing the server message with both.
     */
    enum class UpdateAccountMessage {
        SUCCEEDED, FAILED, FAILED_WITH_MESSAGE
    }

    /**
     * Broadcast through observable; RESET_SECTIONS carries the user's section list and
     * FLIPBOARD_ACCOUNT_UPDATED carries the user.
     */
    enum class SectionsAndAccountMessage {
        RESET_SECTIONS, FLIPBOARD_ACCOUNT_UPDATED, FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_LOGGED_IN, MAGAZINES_CHANGED
    }

    enum class RootScreenStyle {
        TOC, HOME_CAROUSEL
    }

    /**
     * Captured at construction so that a second construction can attach it as a suppressed
     * exception, and the crash report shows where the first manager was made.
     */
    private val creationStackTrace = RuntimeException("Here is where I was born")

    /**
     * A second construction is only reported, not refused: current is overwritten by the newest
     * manager, so instance returns that one from then on. Crash reporting starts first so this
     * report can be delivered.
     */
    init {
        initCrashReporting(appContext)
        val cachedInstance = current
        if (cachedInstance != null) {
            val exception = IllegalStateException("Can't make more than one FlipboardManager. The right place to construct one is the Application object")
            exception.addSuppressed(cachedInstance.creationStackTrace)
            CrashReporter.reportException(exception)
        }
        current = this
        // On API 19 and below ProviderInstaller updates the security provider synchronously; any
        // failure is reported and construction continues.
        if (Build.VERSION.SDK_INT <= 19) {
            try {
                ProviderInstaller.installIfNeeded(appContext)
            } catch (e: Exception) {
                CrashReporter.reportException(e)
            }
        }
    }

    val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(appContext)
    }

    /**
     * Built on first read, e.g. "4.2.5/4532,<repository version>", so reading it also creates
     * flapClient.
     */
    val appVersion: String by lazy {
        "$appVersionNumber/$appBuildNumber,${flapClient.version}"
    }

    /**
     * Requests pass first through an interceptor that records API request URLs in crashInfo for
     * crash reports, then through RequestLogger's interceptor; the constructor's optional
     * interceptor goes into the separate second list.
     */
    val networkManager: NetworkClient by lazy {
        val netClientLog = Log.getLog("network")
        NetworkClient(Preferences.globalSharedPrefs, { message: String -> netClientLog.info(message) }, { false }, listOf(Interceptor { chain ->
            val request = chain.request()
            val url = request.url().toString()
            if (RequestLogEntry.isFlipboardApiRequest(url)) {
                // only Flipboard API requests are tracked
                crashInfo.trackNetworkUrl(url)
            }
            chain.proceed(request)
        }, RequestLogger.interceptor), listOfNotNull(interceptor), appContext)
    }

    val flapClient: FlapApiRepository by lazy {
        FlapApiRepository()
    }

    /**
     * Returns whether or not the tablet layout should be used given the current preferences
     */
    val isTablet: Boolean by lazy {
        val appMode = Preferences.globalSharedPrefs.getStringPref("pref_app_mode")
        // The pref is parsed as an integer and capped at 2: 1 forces the tablet layout, 2 or any
        // larger stored value defers to the is_tablet resource, and 0 or negatives give the phone
        // layout; a non-numeric value throws. A device reporting the TV feature is treated as a
        // tablet regardless, and being lazy the result stays fixed for the process even if the
        // pref changes.
        val appType = Math.min(2, Integer.parseInt(appMode ?: FLPreferenceFragment.APP_MODE_DEFAULT))
        var tablet = appType == 1
        if (appType == 2) {
            tablet = resources.getBoolean(R.bool.is_tablet)
        }
        try {
            if (appContext.packageManager.hasSystemFeature("com.google.android.tv")) {
                tablet = true
            }
        } catch (ignored: Exception) {
        }
        tablet
    }

    private var lastLaunchTime: Long = -1

    val screenInches: Float by lazy {
        computeDiagonalInches(resources.displayMetrics)
    }

    /**
     * Converts the screen to density-independent units (pixels / dpi * 160) and swaps so height
     * holds the shorter side and width the longer, whatever the orientation. E.g. a 1080x1920
     * portrait screen at 480 dpi on both axes gives height 360 and width 640, and the same screen
     * rotated gives the same pair.
     */
    val availableTemplates: List<SectionPageTemplate> by lazy {
        val metrics = resources.displayMetrics
        var height = (metrics.widthPixels / metrics.xdpi * DisplayMetrics.DENSITY_DEFAULT).toInt()
        var width = (metrics.heightPixels / metrics.ydpi * DisplayMetrics.DENSITY_DEFAULT).toInt()
        if (metrics.widthPixels > metrics.heightPixels) {
            val tmp = height
            height = width
            width = tmp
        }
        SectionTemplates.filterTemplates(height, width)
    }

    /**
     * Selects the briefing branches used below: the DFP minimum version key, the API client key,
     * no first launch screen on logout, and personalization off.
     */
    val inBriefing: Boolean by lazy {
        appContext.packageName.contains("boxer")
    }

    private var methodTracing = false

    /**
     * Cleared by onStart for a small screen bucket or a heap limit under 32 MiB; onStart still
     * finishes its setup, and callers read the result through isAppAllowed.
     */
    private var appAllowed = true

    /**
     * Init blocks and property initializers run in textual order, so properties declared after
     * this block, such as flap and serviceLog, are not yet assigned while it runs.
     */
    init {
        if (methodTracing) {
            Debug.startMethodTracing("20sec")
        }
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void): Void? {
                // Warm up the random generator off the main thread
                UUID.randomUUID()
                return null
            }
        }.execute()
    }

    /**
     * Created eagerly during construction, unlike the lazily built clients above.
     */
    val flap: Flap = Flap(appContext)
    val serviceLog: Log = Log.getLog("service")
    private val bundleName = "Bundle"
    /**
     * Pattern that turns a channel name into a bundle name, e.g. "store" becomes "storeBundle".
     */
    private val bundleFormat = "%s" + bundleName
    /**
     * These two names are the keys loadApiClients looks up under "device" in apiClients.json: the
     * first in the briefing app, the second otherwise.
     */
    private val briefingDirectoryName = "briefing"
    private val defaultDirectoryName = "fdl"

    val mediaPlaybackBridge: MediaPlaybackBridge by lazy {
        MediaPlaybackBridge(appContext)
    }

    /**
     * True when any launcher activity on the device belongs to a package whose name contains
     * "flipboard.internal"; a failing package query leaves it false.
     */
    val reportBugEnabled: Boolean by lazy {
        var result = false
        try {
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            result = appContext.packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)
                    .map { it.activityInfo.applicationInfo }
                    .any { it.packageName.contains("flipboard.internal") }
        } catch (ignored: Exception) {
        }
        result
    }

    /**
     * Read once per process; every typeface below switches to platform fonts when it is true.
     */
    val useSystemFont: Boolean by lazy {
        Preferences.globalSharedPrefs.getBoolean("pref_use_system_font", false)
    }

    /**
     * Each typeface is loaded from its asset on first use, or in system-font mode mapped to a
     * platform font; there medium and black reuse normal and mediumCondensed, so each pair shares
     * one instance.
     */
    val normal: Typeface by lazy {
        if (useSystemFont) {
            Typeface.DEFAULT
        } else {
            loadTypeface("fonts/FaktFlipboard-Normal.otf")
        }
    }
    val medium: Typeface by lazy {
        if (useSystemFont) {
            normal
        } else {
            loadTypeface("fonts/FaktFlipboard-Medium.otf")
        }
    }
    val mediumCondensed: Typeface by lazy {
        if (useSystemFont) {
            Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        } else {
            loadTypeface("fonts/FaktFlipboard-SemiCondensed-Medium.otf")
        }
    }
    val light: Typeface by lazy {
        if (useSystemFont) {
            Typeface.create("sans-serif-light", Typeface.NORMAL)
        } else {
            loadTypeface("fonts/FaktFlipboard-Light.otf")
        }
    }
    val bold: Typeface by lazy {
        if (useSystemFont) {
            Typeface.DEFAULT_BOLD
        } else {
            loadTypeface("fonts/FaktFlipboard-SemiBold.otf")
        }
    }
    val normalSerif: Typeface by lazy {
        if (useSystemFont) {
            Typeface.SERIF
        } else {
            loadTypeface("fonts/TiemposText-Regular.otf")
        }
    }
    val boldSerif: Typeface by lazy {
        if (useSystemFont) {
            Typeface.create(Typeface.SERIF, Typeface.BOLD)
        } else {
            loadTypeface("fonts/TiemposText-Semibold.otf")
        }
    }
    val black: Typeface by lazy {
        if (useSystemFont) {
            mediumCondensed
        } else {
            loadTypeface("fonts/FaktFlipboardCon-Black.otf")
        }
    }
    val normalBold: Typeface by lazy {
        if (useSystemFont) {
            Typeface.DEFAULT_BOLD
        } else {
            loadTypeface("fonts/FaktFlipboardCon-Bold.otf")
        }
    }

    /**
     * A daemon timer shared across the app. Its schedule overrides swallow IllegalStateException,
     * which Timer throws for a cancelled timer or an already scheduled task, but the count is
     * never reset: the first nine failures are logged and the tenth and later are rethrown. cancel
     * still cancels, after which every schedule call fails and feeds that count.
     */
    val sharedTimer: Timer = object : Timer("shared-timer", true) {
        private var count = 0
        private val limit = 10

        override fun cancel() {
            super.cancel()
            serviceLog.error("It is an error to cancel this shared timer, dudes: %T", 0)
        }

        override fun schedule(task: TimerTask, delay: Long) {
            try {
                super.schedule(task, delay)
            } catch (e: IllegalStateException) {
                handleTimerException(e)
            }
        }

        override fun schedule(task: TimerTask, delay: Long, period: Long) {
            try {
                super.schedule(task, delay, period)
            } catch (e: IllegalStateException) {
                handleTimerException(e)
            }
        }

        private fun handleTimerException(e: IllegalStateException) {
            count++
            if (count >= limit) {
                throw e
            }
            Log.MAIN.warn("ignoring timer exception %d: %s", count, e)
        }
    }

    val app: Context by lazy {
        appContext
    }

    /**
     * Keyed by remote file name, one WatchedFile per name. The map itself is not thread-safe;
     * addWatchedFile, getWatchedFile, refreshWatchedFiles, invalidateWatchedFiles and
     * invalidateContentGuide lock on it.
     */
    val watchedFiles: MutableMap<String, WatchedFile> = LinkedHashMap()

    /**
     * Opens users-v6.db at schema version 10. onCreate builds all four tables at their latest
     * shape; each has a uid column, which deleteUserData uses to drop one user's rows.
     */
    private val sqLiteOpenHelper: SQLiteOpenHelper by lazy {
        object : SQLiteOpenHelper(app, "users-v6.db", null, 10) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE "
                        + "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
                db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
            }

            /**
             * Steps are cumulative ranges, so an upgrade runs every step whose range holds the old
             * version: from 5 it adds sections.descriptor and accounts.descriptor, creates
             * magazines and drops boards, while from 8 it only drops boards. Versions below 4
             * match no step.
             */
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // Each step applies when upgrading from any older supported version
                if (oldVersion == 4) {
                    db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                    db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                    Log.MAIN.info("Added metaData BLOBs to accounts and sections")
                }
                if (oldVersion in 4..5) {
                    db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                    Log.MAIN.info("Added descriptor to sections")
                }
                if (oldVersion in 4..6) {
                    db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                    Log.MAIN.info("Added descriptor to accounts")
                }
                if (oldVersion in 4..7) {
                    // Uses IF NOT EXISTS, and a failure is reported instead of aborting the
                    // upgrade, so the boards step still runs.
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS "
                                + "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)")
                        Log.MAIN.info("Added magazines table")
                    } catch (e: SQLException) {
                        CrashReporter.reportException(e)
                    }
                }
                if (oldVersion in 4..9) {
                    db.execSQL("DROP TABLE IF EXISTS boards")
                }
            }
        }
    }

    /**
     * Replaced wholesale by the trendingSearches.json listener; empty until that file arrives, or
     * when it does not parse to a list.
     */
    var trendingSearches: List<String> = emptyList()
    /**
     * Broadcasts SectionsAndAccountMessage values, with this manager as sender, to observers added
     * through addObserver.
     */
    val observable = flipboard.toolbox.Observable.ValueObservable<FlipboardManager, SectionsAndAccountMessage, Any?>(this)
    val crashInfo = CrashInfo()
    val firstRunSections: MutableSet<FirstRunSection> = HashSet()

    val activityFetcher: ActivityFetcher by lazy {
        ActivityFetcher()
    }

    /**
     * Created under the app's files directory on first access when it does not exist yet.
     */
    val sharedDirectory: File by lazy {
        val directory = File(app.applicationContext.filesDir, "shared")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        directory
    }

    val nowUrl = "http://shortlink.example/now"
    /**
     * onLocaleChanged posts a bare Any() here as its locale-change signal.
     */
    val messageBus: EventRelay<Any> = EventRelay()

    val toast: ProgressToast by lazy {
        ProgressToast(app)
    }

    /**
     * Set while a markRead request is in flight, so markItemRead sends at most one batch at a
     * time; compareAndSet claims it and both request callbacks release it.
     */
    val markingAsRead = AtomicBoolean(false)
    /**
     * Items marked read locally but not yet confirmed by the server, keyed by item id; a
     * concurrent map, so markItemRead and the markRead callbacks can change it without a lock.
     */
    val unreadItems: MutableMap<String, FeedItem> = ConcurrentHashMap()

    /**
     * Backing field for user; null until the getter first builds a User or the setter stores one.
     */
    private var currentUser: User? = null
    /**
     * Device identifiers read from uid-prefs in onStart and written back by persistUserIdentity;
     * outside this class they change only through setUdidFrom and setTuuidFrom.
     */
    var udid: String? = null
        private set
    var tuuid: String? = null
        private set
    var accessToken: String? = null
        private set
    var refreshToken: String? = null
        private set
    /**
     * Client id read from apiClients.json; requestApiToken loads that file first while it is null.
     */
    var apiClientId: String? = null

    /**
     * Written on a background thread by the dynamicStrings.json listener and read from any thread
     * by getDynamicString; null means not loaded, and onLocaleChanged resets it to null.
     */
    @Volatile
    var dynamicStrings: Map<String, Any>? = null
    var savedBundle: Bundle? = null
    var isUserRefreshPending = false
    var hasAlternateFlow = false
    /**
     * Set once onStart has turned on the WebView's whole-document drawing; isSlowDrawEnabled
     * reports it.
     */
    var flipboardVersionFlag = false
        private set
    /**
     * Only onStart sets these, from the display metrics at that moment, so they do not follow
     * later rotation.
     */
    var screenWidthPixels = 0
        private set
    var screenHeightPixels = 0
        private set
    /**
     * elapsedRealtime stamped by appForeground; appBackground subtracts it to get the session
     * length.
     */
    private var sessionStartTime: Long = 0
    /**
     * Starts at 0, so the first foreground normally refreshes magazines, as elapsed time since
     * boot already exceeds the fetch interval.
     */
    private var lastMagazineFetchTime: Long = 0
    /**
     * Once set, appForeground skips the whole app-enter usage event for the rest of the process,
     * not just its ad fields.
     */
    private var adsTrackingDisabled = false
    private var sectionCountLimit = 0
    private var initialized = false
    var currentEdition: ConfigEdition? = null
        private set
    private var installedVersionValue: String? = null
    private var currentTouch: SwipeGestureTracker? = null
    /**
     * A strong reference to the activity from setCurrentActivity; onActivityStopped clears it only
     * when that same activity stops.
     */
    private var currentActivityRef: Activity? = null
    private var lastNavigationMethod: String? = null
    /**
     * Every non-null value is also copied into lastNavigationMethod, so appBackground can still
     * report the method after appForeground has cleared this field.
     */
    var navigationSource: String? = null
        set(value) {
            field = value
            if (value != null) {
                lastNavigationMethod = value
            }
        }
    var pendingNavigationTarget: String? = null

    val resources: Resources
        get() = appContext.resources
    val assets: AssetManager
        get() = appContext.assets
    val appVersionNumber: String
        get() = appVersionName
    val appVersionName: String
        get() = "4.2.5"
    val appBuildNumber: Int
        get() = 4532
    /**
     * E.g. "9/28": release name, a slash and SDK level; deviceName likewise joins manufacturer and
     * model with a comma.
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
    val deviceName: String
        get() = Build.MANUFACTURER + "," + Build.MODEL
    val deviceType: String
        get() = if (isTablet) "apad" else "aphone"

    fun isAppAllowed(): Boolean {
        return appAllowed
    }

    val isSlowDrawEnabled: Boolean
        get() = flipboardVersionFlag

    /**
     * Actions queued by runWhenReady before onStart; guarded by its own monitor together with
     * initialized.
     */
    private val readyActions = ArrayList<() -> Unit>()

    /**
     * Runs the action on the main thread once [onStart] has set the manager up, or at once when it
     * already has.
     */
    fun runWhenReady(action: () -> Unit) {
        // initialized is checked under the lock onStart uses to drain the queue, so an action is
        // either queued before the drain or sees initialized true; it then runs outside the lock,
        // inline when already on the main thread.
        synchronized(readyActions) {
            if (!initialized) {
                readyActions.add(action)
                return
            }
        }
        runOnUiThread(action)
    }

    /**
     * Animations run short when the system animator duration scale has been turned down.
     */
    fun useShortAnimations(): Boolean {
        // Reads the global animator duration scale, 1 when unset: a scale of 0.5 or 0 (animations
        // off) gives true, 1 or more gives false.
        return android.provider.Settings.Global.getFloat(appContext.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) < 1f
    }

    /**
     * Following boards, topics and sources belongs to the main app; the briefing app only mutes.
     */
    fun isPersonalizationEnabled(): Boolean = !inBriefing

    /**
     * DFP ads are on once this app version reaches the minimum version that the config names.
     */
    fun isDfpEnabled(): Boolean {
        val config = ConfigStore.getConfig()
        // A missing minimum version turns DFP off. Otherwise both sides go through
        // parseVersionNumber, e.g. app 4.2.5 is 4002005000 and a minimum of "4.3" is 4003000000,
        // so it stays off.
        val minVersion = (if (inBriefing) config.dFPMinAppVersionNativeBriefing else config.dFPMinAppVersionNative)
                ?: return false
        return parseVersionNumber(appVersionName) >= parseVersionNumber(minVersion)
    }

    /**
     * Whether a section's service needs a signed-in account: its config names an authentication
     * mode.
     */
    fun requiresLogin(service: String?): Boolean {
        // A null or unknown service id has no config, so it never requires login.
        return getConfigServiceIfPresent(service)?.authenticationMode != null
    }

    /**
     * The phone layout leaves out the dividers beside media on multi-item pages.
     */
    fun shouldSkipItemDividers(): Boolean = !isTablet

    /**
     * Sections get pull to refresh in the phone layout.
     */
    val isSwipeRefreshEnabled: Boolean
        get() = !isTablet

    /**
     * Full-bleed pages lie under the action bar in the phone layout.
     */
    fun hasOverlayActionBar(): Boolean = !isTablet

    /**
     * Items get padding around them in the tablet layout.
     */
    fun hasItemPadding(): Boolean = isTablet

    /**
     * This build is not the performance-test build with the page scrubber.
     */
    val isStablePerfTestBuild: Boolean
        get() = false

    /**
     * This is the main client, not a partner's variant of it.
     */
    fun isPartnerVariant(): Boolean = false

    /**
     * Item edition mode is not offered in this build, so taps on items are handled.
     */
    fun enableEdition(): Boolean = false

    val isRtl: Boolean
        get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * Records whether the first launch tip has been shown.
     */
    fun setTipShown(shown: Boolean) {
        preferences.edit().putBoolean("first_launch_tip_shown", shown).apply()
    }

    /**
     * Records the section and item on screen for crash reports.
     */
    fun setCurrentSectionAndItem(section: Section?, item: FeedItem?) {
        crashInfo.lastSectionId = section?.remoteId
        crashInfo.lastItemId = item?.id
        crashInfo.lastItemSourceUrl = item?.sourceURL
    }

    /**
     * A Messenger share has run its course, so none is pending any more.
     */
    fun onMessengerShareFinished() {
        FacebookMessengerProxy.sharePending = false
    }

    /**
     * Called when the application is launched. Performs the global initialization.
     */
    fun onStart() {
        // Each activity stop adds a "bg" breadcrumb and runs appBackground; each start adds "fg"
        // or "fg_<navigationSource>" and runs appForeground. An event without an activity or
        // screen name is reported under "chrome_custom_tab".
        ActivityTracker.events.subscribe { event ->
            val screenName = (event.activity as FlipboardActivity?)?.screenName ?: "chrome_custom_tab"
            if (event is ActivityTracker.ActivityEvent.ActivityStopped) {
                crashInfo.breadcrumbs.add("bg")
                appBackground(screenName)
                com.mattprecious.telescope.TelescopeLayout.cleanUp(appContext)
            } else if (event is ActivityTracker.ActivityEvent.ActivityStarted) {
                val source = navigationSource
                val bc = if (source == null) "fg" else "fg_$source"
                crashInfo.breadcrumbs.add(bc)
                appForeground(screenName)
            }
        }
        Log.subscribeLogSize()
        checkInstalledVersion(Preferences.globalSharedPrefs)
        Preferences.globalSharedPrefs.edit().putInt("analytics_tracker", 0).apply()
        if (methodTracing) {
            // After 10 sec stop the trace
            postDelayed(10000L, Runnable {
                Debug.stopMethodTracing()
                Toast.makeText(appContext, "Trace done!", Toast.LENGTH_LONG).show()
            })
        }
        if ("store" == "play-beta") {
            Preferences.globalSharedPrefs.edit().putBoolean("was_ever_external_beta", true).apply()
        }

        // Bail if screen size is bad
        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            Log.MAIN.warn("screen size too small")
            appAllowed = false
        }

        // Bail if heap size is bad
        if (Runtime.getRuntime().maxMemory() < 32L * 1024 * 1024) {
            // The limit is 32 MiB: a 24 MiB heap logs "24 mB" and clears appAllowed, but the rest
            // of onStart still runs.
            Log.MAIN.warn("heap size too small: %d mB", Runtime.getRuntime().maxMemory() / (1024 * 1024))
            appAllowed = false
        }

        // Size fonts according to pref
        applyFontScale()

        // Save off first launch time
        if (Preferences.globalSharedPrefs.getLong("firstLaunchTime", 0) == 0L) {
            // Written only while missing or 0, so later launches keep the first launch time.
            Preferences.globalSharedPrefs.edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
        }

        val displayMetrics = resources.displayMetrics
        screenWidthPixels = displayMetrics.widthPixels
        screenHeightPixels = displayMetrics.heightPixels
        recordLaunch()

        // Under the experiment, slow draw is only enabled when a signed in account exists
        var enableSlowDraw = true
        if (Experiments.isSlowDrawExperimentEnabled()) {
            enableSlowDraw = user.accounts.values.any { it.isSignedIn }
        }
        if (enableSlowDraw && Build.VERSION.SDK_INT >= 21) {
            try {
                WebView.enableSlowWholeDocumentDraw()
                flipboardVersionFlag = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Json.setJsonSerializer(JsonConverter())
        // initialized flips and the queue is copied and emptied in one locked step; the copies run
        // afterwards outside the lock in queue order, so an action that itself calls runWhenReady
        // goes straight to runOnUiThread instead of into a queue being cleared.
        val pendingReadyActions = synchronized(readyActions) {
            initialized = true
            ArrayList(readyActions).also { readyActions.clear() }
        }
        pendingReadyActions.forEach { runOnUiThread(it) }
        FlipSettings.errorHandler = Action1 { throwable: Throwable -> CrashReporter.reportException(throwable) }
        ExperimentManager.loadFromPreferences(preferences)
        // Every NetworkAvailable event schedules a user sync and refreshes all watched files;
        // other network states are only logged.
        networkManager.networkStateEvents.subscribeOnIo()
                .doOnNext { serviceLog.info("network $it") }
                .filter { it is NetworkAvailable }
                .subscribe {
                    user.scheduleSync()
                    refreshWatchedFiles()
                }

        val prefs = uidPreferences
        udid = prefs.getString("udid", null)
        // A missing tuuid gets a fresh random UUID in memory; it reaches uid-prefs only when
        // persistUserIdentity runs.
        tuuid = prefs.getString("tuuid", UUID.randomUUID().toString())

        // Replace a known invalid udid
        if (udid != null && udid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
            // The replacement is the SHA-1 of the device id and is saved at once; a missing udid
            // below gets the same derived value but is not saved here.
            udid = Util.sha1(DisplayUtil.getDeviceId(app.applicationContext))
            prefs.edit().putString("udid", udid).apply()
            Log.MAIN.warn("invalid udid detected, resetting to %s", udid)
            Crashlytics.log("Invalid udid")
        }
        if (udid == null) {
            udid = Util.sha1(DisplayUtil.getDeviceId(app.applicationContext))
        }
        Crashlytics.setString("udid", udid)
        DisplayUtil.displayMetrics = app.resources.displayMetrics
        loadDynamicStrings()
        // Refreshes all watched files one minute after start and every five minutes after that,
        // for the life of the process.
        Observable.interval(1L, 5L, TimeUnit.MINUTES)
                .subscribe { refreshWatchedFiles() }
        // Runs once on the IO scheduler: referencing ConfigServiceRegistry initializes that object
        // off the main thread, then the trendingSearches.json and apiClients.json watches start
        // and the cookies file under filesDir is deleted.
        Observable.empty<Any>().subscribeOnIo().doOnCompleted {
            ConfigServiceRegistry
            loadTrendingSearches()
            loadApiClients(null)
            try {
                File(appContext.filesDir, "cookies").delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.subscribe()

        // Make sure we reload any strings after a locale switch
        registerReceiver("android.intent.action.LOCALE_CHANGED", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Registered on the application context, so each locale broadcast runs
                // onLocaleChanged on the main thread for the life of the process.
                serviceLog.info("Received locale changed notification in FlipboardManager")
                onLocaleChanged()
            }
        })
        val localIntentFilter = IntentFilter("android.intent.action.SCREEN_ON")
        localIntentFilter.addAction("android.intent.action.SCREEN_OFF")
        localIntentFilter.addAction("android.intent.action.USER_PRESENT")
        if (sectionCountLimit == 0) {
            sectionCountLimit = ResourceIds.resourceIds.size
        }

        // When the OOM test assigns a group, that group decides whether flipping bitmaps are
        // unloaded; without a group FlipSettings keeps its own value.
        val group = OOMTest.getTestGroup()
        if (group != null) {
            FlipSettings.unloadBitmaps = group.unloadFlippingBitmaps
        }

        // Handle changes to config.
        ConfigStore.getConfigSubject().events().doOnNext {
            if (user.hasUid()) {
                initPushNotificationSettings(user)
            }
            currentActivity
        }.subscribe()
        FcmManager.onUserLoggedIn(user)
    }

    fun refreshFontScale() {
        applyFontScale()
    }

    /**
     * Do this whenever the pref changes or when first loaded
     */
    fun applyFontScale() {
        val prefs = Preferences.globalSharedPrefs
        if (prefs.contains("pref_font_size")) {
            val fontSizePerc = Integer.parseInt(prefs.getStringPref("pref_font_size") ?: "100")
            // The pref is a percentage string; scaledDensity becomes density times that fraction,
            // rounded to eighths. E.g. density 2.625 at 115%: 2.625 * 1.15 * 8 = 24.15, rounded to
            // 24, divided by 8 gives 3.0. With no pref the system value stays; the shared display
            // metrics are changed in place.
            val fontScales = fontSizePerc / 100.0f
            val displayMetrics = resources.displayMetrics
            // Round to nearest factor of eighths for sharper scaling
            displayMetrics.scaledDensity = Math.round(displayMetrics.density * fontScales * 8.0f) / 8.0f
        }
    }

    val systemInfo: String
        get() {
            // Reports heap use against the heap limit, used against total space on /data, and CPU
            // 0's minimum, maximum and current frequency from sysfs; a frequency file that cannot
            // be read shows as "unknown".
            val stats = StatFs("/data")
            val blockSize = stats.blockSizeLong
            val totalSize = stats.blockCountLong * blockSize
            val usedSize = totalSize - stats.freeBlocksLong * blockSize
            val runtime = Runtime.getRuntime()
            return "cpus=" + runtime.availableProcessors() +
                    ",mem=" + Util.formatSize(runtime.totalMemory() - runtime.freeMemory()) + "/" + Util.formatSize(runtime.maxMemory()) +
                    ",disk=" + Util.formatSize(usedSize) + "/" + Util.formatSize(totalSize) +
                    ",cpufreq(min,max,cur)=" + readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") +
                    "," + readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") +
                    "," + readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
        }

    /**
     * Returns the file's first line; a failure to open or read it gives "unknown" instead of an
     * exception.
     */
    private fun readSysFile(filename: String): String {
        val fileReader: FileReader
        val reader: BufferedReader
        val ret: String
        try {
            fileReader = FileReader(filename)
            reader = BufferedReader(fileReader)
            ret = reader.readLine()
        } catch (ex: Exception) {
            return "unknown"
        }
        try {
            reader.close()
            fileReader.close()
        } catch (ignored: Exception) {
        }
        return ret
    }

    val displayDescription: String
        get() = describeDisplay(resources.displayMetrics)

    private fun describeDisplay(displayMetrics: DisplayMetrics): String {
        // Size buckets and densities without a name here are printed as raw numbers, e.g. a 480
        // dpi screen shows density=480.
        val diagonal = computeDiagonalInches(displayMetrics)
        val displaySize = when (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) {
            Configuration.SCREENLAYOUT_SIZE_SMALL -> "small"
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> "normal"
            Configuration.SCREENLAYOUT_SIZE_LARGE -> "large"
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> "xlarge"
            else -> (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK).toString()
        }
        val displayDensity = when (displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> "low"
            DisplayMetrics.DENSITY_MEDIUM -> "medium"
            DisplayMetrics.DENSITY_TV -> "tv"
            DisplayMetrics.DENSITY_HIGH -> "high"
            DisplayMetrics.DENSITY_XHIGH -> "xhigh"
            else -> displayMetrics.densityDpi.toString()
        }
        return "size=" + displaySize + "," +
                diagonal + "," +
                displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + "," +
                "density=" + displayDensity + "," +
                displayMetrics.xdpi + "x" + displayMetrics.ydpi + "," +
                "densityDpi=" + displayMetrics.densityDpi + "," +
                "density=" + displayMetrics.density + "," +
                "scaledDensity=" + displayMetrics.scaledDensity
    }

    val launchCount: Int
        get() = Preferences.globalSharedPrefs.getInt("launchCount", 1)

    /**
     * Two launch markers are kept: a change of version name resets currentVersionLaunchCount, and
     * a change of name plus build (e.g. "4.2.5.4532") resets update_alert_count. A new build of
     * the same version triggers only the second.
     */
    private fun recordLaunch() {
        val versionName = appVersionName
        if (versionName != Preferences.globalSharedPrefs.getString("lastLaunchedVersion", null)) {
            recordVersionLaunch(versionName)
        }

        // Record any minor version bump
        val version = appVersionName + "." + appBuildNumber
        if (version != Preferences.globalSharedPrefs.getString("lastLaunchedMinorVersion", null)) {
            recordMinorVersionLaunch(version)
        }
    }

    val isBottomSheetMode: Boolean
        get() = !isTablet

    val isFlipOrientation: Boolean
        get() {
            // The pref is an integer string, 2 when unset: 2 gives true only on a phone held in
            // portrait, 1 gives false, and any other value (e.g. 0) gives true.
            val orientation = Preferences.globalSharedPrefs.getStringPref("pref_key_flip_orientation")
            val config = Integer.parseInt(orientation ?: 2.toString())
            return if (2 == config) {
                !isTablet && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            } else {
                1 != config
            }
        }

    /**
     * Look for a template by its name.
     */
    fun findTemplateByName(name: String): SectionPageTemplate? {
        // Matches names case-insensitively and returns the first template found, or null when none
        // matches.
        for (t in SectionTemplates.allTemplates) {
            if (t.name.equals(name, ignoreCase = true)) {
                return t
            }
        }
        return null
    }

    val isRotationAllowed: Boolean
        get() = isTablet || Preferences.globalSharedPrefs.getBoolean("always_allow_rotation", false)

    fun getDrawable(resId: Int): Drawable? {
        return ResourcesCompat.getDrawable(resources, resId, null)
    }

    private fun computeDiagonalInches(metrics: DisplayMetrics): Float {
        // Pixels over dots per inch per axis, then Pythagoras: 1080 px at 400 xdpi is 2.7 in and
        // 1920 px at 400 ydpi is 4.8 in, giving sqrt(7.29 + 23.04), about 5.51 in.
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()).toFloat()
    }

    fun restart(activity: Activity, restartIntent: Intent) {
        // The new-task and clear-task flags make the relaunched activity start in a fresh task.
        // The alarm fires the intent 100 ms later, once this process has exited;
        // FLAG_CANCEL_CURRENT replaces any pending intent left with request code 0.
        restartIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(activity, 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val mgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        activity.moveTaskToBack(true)
        System.exit(0)
    }

    private fun checkInstalledVersion(prefs: SharedPreferences) {
        if (!prefs.contains("installed_version") && "store" != "internal" && "store" != "store") {
            val defaultVersion = Format.format(bundleFormat, "store")
            prefs.edit().putString("installed_version", defaultVersion).apply()
            clearInstalledVersion()
        }
    }

    /**
     * Only IOException is caught and turned into null; other exceptions reach the caller.
     */
    fun <C> loadAssetObject(context: Context, assetFileName: String, objectClass: Class<C>): C? {
        return try {
            Json.fromStream(context.assets.open(assetFileName), objectClass)
        } catch (e: IOException) {
            serviceLog.info("%-E", e)
            null
        }
    }

    fun parseVersionNumber(verStr: String): Long {
        // Cuts the string at the first character that is neither digit nor dot, then weights up to
        // four dot-separated parts by 1000^3 down to 1000^0. E.g. "4.2.5-beta" becomes "4.2.5",
        // and 4*10^9 + 2*10^6 + 5*10^3 = 4002005000; missing parts count as 0, a fifth part is
        // ignored, and a part of 1000 or more spills into the next one.
        val s = Regex("[^0-9.].*$").replace(verStr, "")
        val sep = StringTokenizer(s, ".")
        var ret: Long = 0
        var i = 3
        while (sep.hasMoreTokens() && i >= 0) {
            ret += Integer.parseInt(sep.nextToken()).toLong() * Math.pow(1000.0, i.toDouble()).toLong()
            i--
        }
        return ret
    }

    fun isValid(pin: String): Boolean {
        // With no pins in the config every pin is accepted; otherwise the pin's SHA-1 must equal
        // one of them, so an empty list accepts none. The hash is lazy, so it is computed only
        // when a pin is compared.
        val pins = ConfigStore.getConfig().pins
        val hashed by lazy {
            Util.sha1(pin)
        }
        return pins == null || pins.any { hashed == it.pin }
    }

    private fun loadTypeface(name: String): Typeface {
        return Typeface.createFromAsset(assets, name)
    }

    val preferences: SharedPreferences
        get() = Preferences.globalSharedPrefs

    var user: User
        @Synchronized get() {
            // Synchronized with the setter. The first read builds a User from the uid saved in
            // uid-prefs, or "0" (the logged-out uid) when none is saved, and keeps it.
            var loaded = currentUser
            if (loaded == null) {
                val uid: String? = uidPreferences.getString("uid", null)
                println("Uid is " + uid + ", udid is " + uidPreferences.getString("udid", null))
                loaded = User(uid ?: "0")
                currentUser = loaded
            }
            return loaded
        }
        @Synchronized set(newUser) {
            // Setting the same instance again is treated as a change of that user's uid: only FCM
            // and section observers are told before the shared steps below.
            if (currentUser === newUser) {
                serviceLog.info("User uid changed: %s", newUser)
                FcmManager.onUserChanged(newUser, null)
                notifySectionsReset()
            } else {
                serviceLog.info("Switching user from %s to %s", currentUser, newUser)
                val oldUser = currentUser
                // Tokens are cleared globally and on the new user's account first. Data of a
                // previous user with a different uid is removed: item storage at once when that
                // user was not logged in, database rows 500 ms later in the background when it
                // was, and favorites in both cases.
                val sameUid = oldUser == null || oldUser.uid == newUser.uid
                setApiTokens(newUser, null, null)
                if (!sameUid && oldUser != null) {
                    if (!oldUser.isLoggedIn()) {
                        oldUser.clearOldItemStorage()
                    } else {
                        runOnIoDelayed(500L, Runnable { deleteUserData(oldUser) })
                    }
                    FavoritesRepository.clearFavorites()
                }
                currentUser = newUser
                // currentUser is assigned before any notification, so observers that read user
                // already see the new one; FCM gets the old user only when the uid changed.
                FcmManager.onUserChanged(newUser, if (sameUid) null else oldUser)
                EventBus.getDefault().post(UserChangedEvent())
                // While sync_sstream_account is unset and the new uid is not "0", the flag is set
                // and the user is broadcast for the "flipboard" service.
                if (!preferences.getBoolean("sync_sstream_account", false) && newUser.uid != "0") {
                    preferences.edit().putBoolean("sync_sstream_account", true).apply()
                    ShareHelper.broadcastUserSync(newUser, tuuid, "flipboard", false)
                }
                notifySectionsReset()
            }
            // Both paths end here: the crash reporter uid, persistUserIdentity (which may generate
            // a new tuuid), recommended boards and the section data cache are all updated for the
            // new user.
            Crashlytics.setString("uid", newUser.uid)
            persistUserIdentity()
            newUser.clearRecommendedBoards()
            SectionDataCache.clearAll()
        }

    fun refreshEmptySections(potentialSections: List<Section>) {
        // Picks real sections that are not already refreshing and lack a title or a needed TOC
        // item, then refreshes them together.
        val sections = ArrayList<Section>()
        for (section in potentialSections) {
            if (!section.isPlaceholder) {
                val missingTitle = section.title == null
                val missingTocItem = section.needsTocItem() && section.tocItem == null
                if (!section.isInProgress && (missingTitle || missingTocItem)) {
                    sections.add(section)
                }
            }
        }
        FeedUpdater.refreshSections(sections, true)
    }

    val isInstalledVersionUnknown: Boolean
        get() = installedVersion == null

    fun getTypeface(fontName: String): Typeface {
        // Unknown names, including "normal", fall through to the normal typeface.
        when (fontName) {
            "normalBold" -> return normalBold
            "medium" -> return medium
            "boldSerif" -> return boldSerif
            "normalSerif" -> return normalSerif
            "bold" -> return bold
            "black" -> return black
            "mediumCondensed" -> return mediumCondensed
            "light" -> return light
        }
        return normal
    }

    fun getTypeface(fontWeight: String, fontType: String): Typeface {
        // Weight picks the family and type refines it: ("bold", "serif") gives boldSerif,
        // ("medium", "condensed") gives mediumCondensed, light and black ignore the type, and any
        // other weight gives normalSerif for "serif" or normal otherwise.
        when (fontWeight) {
            "light" -> return light
            "black" -> return black
            "bold" -> return if (fontType == "serif") boldSerif else bold
            "medium" -> return if (fontType == "condensed") mediumCondensed else medium
        }
        return if (fontType == "serif") normalSerif else normal
    }

    fun onLocaleChanged() {
        // Until the dynamic strings reload, getDynamicString returns each key unchanged. Every
        // watched file is then asked to reload, the message bus is pinged and recommended boards
        // are cleared.
        dynamicStrings = null
        invalidateWatchedFiles()
        messageBus.post(Any())
        user.clearRecommendedBoards()
    }

    private fun registerReceiver(action: String, receiver: BroadcastReceiver) {
        val localIntentFilter = IntentFilter()
        localIntentFilter.addAction(action)
        app.registerReceiver(receiver, localIntentFilter)
    }

    /**
     * Compares with the thread passed to the constructor.
     */
    val isOnUiThread: Boolean
        get() = Thread.currentThread() === uiThread

    fun post(r: Runnable): Boolean {
        return handler.post(r)
    }

    fun post(r: () -> Unit): Boolean {
        return handler.post(r)
    }

    fun postDelayed(r: Runnable, delayMillis: Long): Boolean {
        return handler.postDelayed(r, delayMillis)
    }

    /**
     * Runs inline when already on the main thread, so the action finishes before this returns;
     * from any other thread it is queued on the handler and runs later.
     */
    fun runOnUiThread(r: Runnable) {
        if (isOnUiThread) {
            r.run()
        } else {
            post(r)
        }
    }

    fun runOnUiThread(function: () -> Unit) {
        if (isOnUiThread) {
            function()
        } else {
            post(function)
        }
    }

    fun postDelayed(delayMillis: Long, function: () -> Unit): Boolean {
        return handler.postDelayed(function, delayMillis)
    }

    fun postDelayed(delayMillis: Long, r: Runnable): Boolean {
        return handler.postDelayed(r, delayMillis)
    }

    /**
     * Runs the action on the main thread once its message queue has gone idle.
     */
    fun runWhenIdle(action: () -> Unit) {
        // Posting first makes Looper.myQueue() return the handler thread's queue rather than the
        // caller's; the idle handler returns false, so it is removed after running the action
        // once.
        post {
            Looper.myQueue().addIdleHandler {
                action()
                false
            }
        }
    }

    fun removeCallbacks(r: Runnable) {
        handler.removeCallbacks(r)
    }

    /**
     * Each call subscribes separately on the IO scheduler and hands the Subscription to the
     * caller.
     */
    fun runOnIo(function: () -> Unit): Subscription {
        return Observable.just(function).subscribeOnIo().subscribe { it() }
    }

    fun runOnIo(r: Runnable): Subscription {
        return Observable.just(r).subscribeOnIo().subscribe { it.run() }
    }

    fun runOnIoDelayed(delayMillis: Long, function: () -> Unit): Subscription {
        // The empty source completes at once and delay holds that completion back, so the function
        // runs once after delayMillis; unsubscribing earlier cancels it.
        return Observable.empty<Any>().subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnCompleted { function() }.subscribe()
    }

    fun runOnIoDelayed(delayMillis: Long, r: Runnable): Subscription {
        return Observable.empty<Any>().subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnCompleted { r.run() }.subscribe()
    }

    fun setCurrentTouch(currentTouch: SwipeGestureTracker) {
        this.currentTouch = currentTouch
    }

    val isTouchActive: Boolean
        get() {
            // Each touch query is false when no tracker was set; otherwise it asks the last
            // tracker passed to setCurrentTouch.
            val touch = currentTouch
            return touch != null && touch.flung
        }
    val isRemoteTouch: Boolean
        get() {
            val touch = currentTouch
            return touch != null && touch.hasMultiTouch()
        }
    val isTouchMoved: Boolean
        get() {
            val touch = currentTouch
            return touch != null && touch.isBeyondSlop()
        }

    val rootScreenStyle: RootScreenStyle
        get() = if (isTablet) RootScreenStyle.TOC else RootScreenStyle.HOME_CAROUSEL

    /**
     * Set the app for the first launch again
     */
    fun markFirstLaunch() {
        // The launcher alias is updated after each change of the first-launch flag; isFirstLaunch
        // reads true when the flag was never written.
        preferences.edit().putBoolean("do_first_launch", true).apply()
        LauncherShortcuts.updateLauncherAlias()
    }

    fun clearFirstLaunch() {
        preferences.edit().putBoolean("do_first_launch", false).apply()
        LauncherShortcuts.updateLauncherAlias()
    }

    val isFirstLaunch: Boolean
        get() = preferences.getBoolean("do_first_launch", true)

    /** True while no Flipboard account is signed in. */
    val isLoggedOut: Boolean
        get() = user.isFlipboardAccountAbsent

    fun addObserver(observer: Observer<FlipboardManager, SectionsAndAccountMessage, Any?>) {
        observable.addObserver(observer)
    }

    fun removeObserver(observer: Observer<FlipboardManager, SectionsAndAccountMessage, Any?>) {
        observable.removeObserver(observer)
    }

    val allSections: List<Section>
        get() = user.sections

    @JvmOverloads
    fun getActivity(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit = {}) {
        activityFetcher.fetchActivity(ids, onFetchSuccess)
    }

    fun fetchCommentary(feedItems: List<FeedItem>, observer: Flap.CommentaryCallback?) {
        fetchCommentary(feedItems, false, null, observer)
    }

    private fun fetchCommentary(items: List<FeedItem>?, withSection: Boolean, sectionId: String?, observer: Flap.CommentaryCallback?) {
        // Nothing is sent for a null or empty list. Each item that can fetch commentary
        // contributes its activity id and those of its eligible cross posts; the map lets the
        // callback find the local item for each returned id.
        if (items == null || items.isEmpty()) {
            return
        }
        val itemsById = HashMap<String, FeedItem>()
        val ids = ArrayList<String>()
        for (item in items) {
            if (item.canFetchCommentary) {
                val itemActivityId = item.itemActivityId
                if (itemActivityId != null) {
                    itemsById[itemActivityId] = item
                    ids.add(itemActivityId)
                }
                val crossPosts = item.crossPosts
                if (crossPosts != null) {
                    for (crossPost in crossPosts) {
                        if (crossPost.canFetchCommentary) {
                            val crossPostId = crossPost.itemActivityId
                            if (crossPostId != null) {
                                itemsById[crossPostId] = crossPost
                                ids.add(crossPostId)
                            }
                        }
                    }
                }
            }
        }
        // The wrapper merges results into the local items before passing them on, and retries
        // failed fetches.
        val wrapper = CommentaryCallback(itemsById, observer, ids)
        if (withSection) {
            flap.fetchCommentary(user, ids, sectionId, wrapper)
        } else {
            flap.fetchCommentary(user, ids, wrapper)
        }
    }

    fun updateUserProfile(name: String?, description: String?, image: String?, username: String?): Observable<UserInfo> {
        // A blank or null username is sent as null with true as the last argument. The returned
        // Observable is cold: nothing is sent until the caller subscribes, and each emitted
        // profile updates the user's services and magazines before FLIPBOARD_ACCOUNT_UPDATED goes
        // out.
        val usernameOrNull = if (TextUtils.isEmpty(username)) null else username
        return flapClient.client.updateUserProfile(name, description, image, usernameOrNull, usernameOrNull == null)
                .subscribeOnIo()
                .doOnNext { info ->
                    user.updateServices(info.myServices, info.myReadLaterServices)
                    user.setMagazines(info.magazines)
                    observable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, user)
                }
    }

    fun updateAccount(name: String, description: String, image: String?, username: String,
                      observer: Observer<FlipboardManager, UpdateAccountMessage, Any?>): Flap.UpdateProfileRequest {
        // On success the user's services and magazines are updated before the caller's observer
        // and then the shared observers hear of it.
        return flap.updateAccountProfile(user, name, description, image, username, object : Flap.AuthCallback() {
            override fun onSuccess(userInfo: UserInfo) {
                user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
                user.setMagazines(userInfo.magazines)
                observer.onChanged(this@FlipboardManager, UpdateAccountMessage.SUCCEEDED, null)
                observable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, user)
            }

            override fun onFailure(code: Int, errorCode: Int, msg: String) {
                Log.MAIN.warn("failure [%s]: %s", errorCode, msg)
                if (code == 0) {
                    observer.onChanged(this@FlipboardManager, UpdateAccountMessage.FAILED_WITH_MESSAGE, msg)
                } else {
                    observer.onChanged(this@FlipboardManager, UpdateAccountMessage.FAILED, msg)
                }
            }
        })
    }

    fun login(username: String, password: String, isEmailLogin: Boolean,
              observer: Observer<FlipboardManager, LoginMessage, Any?>) {
        // On success the new User goes through the user setter, which persists identity and resets
        // sections; the caller hears SUCCEEDED and observers hear FLIPBOARD_ACCOUNT_LOGGED_IN only
        // once the requested sync reports success or failure.
        flap.login(user, username, password, isEmailLogin, object : Flap.AuthCallback() {
            override fun onSuccess(userInfo: UserInfo) {
                val newUser = User(userInfo.userid)
                newUser.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
                newUser.setMagazines(userInfo.magazines)
                user = newUser
                user.fetchMagazines()
                FavoritesRepository.fetchFavorites().subscribe(EmptySubscriber())
                user.addObserver(object : Observer<User, User.Message, Any?> {
                    override fun onChanged(sender: User, message: User.Message, arg: Any?) {
                        if (message == User.Message.SYNC_FAILED || message == User.Message.SYNC_SUCCEEDED) {
                            observer.onChanged(this@FlipboardManager, LoginMessage.SUCCEEDED, null)
                            observable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
                        }
                    }
                })
                // The login ends with the signed-in user's first sync from the server.
                user.requestSync()
            }

            override fun onDownForMaintenance() {
                observer.onChanged(this@FlipboardManager, LoginMessage.MAINTENANCE, null)
            }

            override fun onFailure(code: Int, errorCode: Int, msg: String) {
                // Codes 1102 and 1107 map to ACCOUNT_DISABLED when errorCode is 3111 and to
                // WRONG_CREDENTIALS otherwise; every other code becomes OFFLINE when no network is
                // available, else FAILED.
                val message = if (code != 1102 && code != 1107) {
                    if (!networkManager.isNetworkAvailable) LoginMessage.OFFLINE else LoginMessage.FAILED
                } else {
                    if (errorCode == 3111) LoginMessage.ACCOUNT_DISABLED else LoginMessage.WRONG_CREDENTIALS
                }
                observer.onChanged(this@FlipboardManager, message, msg)
            }
        })
    }

    fun loginWithUserInfo(userInfo: UserInfo, observer: Observer<FlipboardManager, LoginMessage, Any?>) {
        // Same flow as a successful login, except magazines are not taken from userInfo;
        // fetchMagazines loads them.
        val newUser = User(userInfo.userid)
        newUser.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        user = newUser
        user.fetchMagazines()
        FavoritesRepository.fetchFavorites().subscribe(EmptySubscriber())
        user.addObserver(object : Observer<User, User.Message, Any?> {
            override fun onChanged(sender: User, message: User.Message, arg: Any?) {
                if (message == User.Message.SYNC_FAILED || message == User.Message.SYNC_SUCCEEDED) {
                    observer.onChanged(this@FlipboardManager, LoginMessage.SUCCEEDED, null)
                    observable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
                }
            }
        })
        user.requestSync()
    }

    fun addWatchedFile(remote: String, observer: WatchedFile.FileListener?): WatchedFile {
        val watchedFile: WatchedFile
        // Get-or-create runs under the map lock, so one name never gets two WatchedFile objects;
        // the listener is added and the refresh started outside the lock, so callers share one
        // file and each adds its own listener.
        synchronized(watchedFiles) {
            watchedFile = watchedFiles.getOrPut(remote) { WatchedFile(remote) }
        }
        if (observer != null) {
            watchedFile.addListener(observer)
        }
        watchedFile.refresh()
        return watchedFile
    }

    fun getWatchedFile(remote: String): WatchedFile {
        synchronized(watchedFiles) {
            return watchedFiles.getOrPut(remote) { WatchedFile(remote) }
        }
    }

    private fun refreshWatchedFiles() {
        // Nothing is refreshed while networking is paused. The loop runs over a copy of the map,
        // so a refresh that adds a watched file on this thread cannot disturb it.
        if (networkManager.isPausedNow) {
            return
        }
        synchronized(watchedFiles) {
            for ((_, watchedFile) in watchedFiles.toMap()) {
                watchedFile.refresh()
            }
        }
    }

    private fun invalidateWatchedFiles() {
        synchronized(watchedFiles) {
            for ((_, watchedFile) in watchedFiles.toMap()) {
                watchedFile.reload()
            }
        }
    }

    fun loginToService(service: String, userInfo: UserInfo, usageFrom: String,
                       observer: Observer<FlipboardManager, Section?, Any?>): Section? {
        serviceLog.debug("LOGIN USER INFO: %s", userInfo)
        // myServices is searched first and the read-later list only when nothing matched; with no
        // myServices at all neither is searched.
        var userService: UserService? = null
        var isReadLater = false
        if (userInfo.myServices != null) {
            for (candidate in userInfo.myServices) {
                if (candidate.service != null && candidate.service == service) {
                    userService = candidate
                    break
                }
            }
            if (userService == null) {
                for (candidate in userInfo.myReadLaterServices) {
                    if (candidate.service != null && candidate.service == service) {
                        userService = candidate
                        isReadLater = true
                        break
                    }
                }
            }
        }
        // An Account is saved even when no service matched. A section is added only for a
        // non-read-later service whose config allows reading, and the observer gets that section
        // or null whenever a service matched.
        user.saveAccount(Account(user, userService, isReadLater))
        if (userService != null) {
            var section: Section? = null
            if (!isReadLater) {
                val configService = findService(userService.service)
                if (configService.canRead) {
                    val newSection = Section(userService)
                    FeedUpdater.refreshSection(newSection, true)
                    section = user.addSection(newSection, true, true, usageFrom, null)
                }
            }
            observer.onChanged(this, section, null)
        }
        return null
    }

    fun logoutService(service: String) {
        val account = user.getAccountForService(service) ?: return
        user.removeAccounts(listOf(account))
        user.removeSectionsForService(service)
        // Builds a settings class name from the service id with its first letter capitalized, e.g.
        // "example" becomes "flipboard.settings.Example"; when no such class exists there are no
        // prefs to clear.
        val settingsClassName = Format.format("flipboard.settings.%s%s", service.substring(0, 1).toUpperCase(), service.substring(1))
        try {
            Settings.getPrefsFor(Class.forName(settingsClassName)).edit().clear().apply()
        } catch (ignored: ClassNotFoundException) {
        }
        // After the server removal is requested, the change is broadcast and remaining sections of
        // that service are refreshed.
        flap.removeService(user, service, null)
        ShareHelper.broadcastUserSync(instance.user, instance.tuuid, service, true)
        for (section in instance.allSections.filter { it.serviceName == service }) {
            FeedUpdater.refreshSection(section, false)
        }
    }

    fun onUserResetByFlap() {
        serviceLog.warn("User reset by flap")
        CrashReporter.reportException(IllegalStateException("User reset by flap"))
        // logout runs on the main thread, inline when already there.
        runOnUiThread(Runnable { logout(null) })
    }

    fun logout(activity: Activity?) {
        // Logout out of flipboard
        if (ConfigStore.getConfig().invalidateSessionWhenUserLogsOut && user.uid != "0") {
            // The server session is ended only when the config asks for it and a real uid is
            // signed in; the request runs in the background and its result is ignored.
            flapClient.client.logout().subscribeOnIo().subscribe(EmptySubscriber())
        }
        // The sync broadcast goes out before resetUserState, so it still carries the leaving user
        // and tuuid. The first launch screen may start from the application context, hence the
        // new-task flag; the briefing app skips it.
        ShareHelper.broadcastUserSync(instance.user, instance.tuuid, "flipboard", true)
        activity?.finish()
        sendQuitBroadcast()
        resetUserState()
        markFirstLaunch()

        // Skip the first launch screen in briefing.
        if (!inBriefing) {
            val intent: Intent = NavigationHelper.createFirstLaunchIntent(activity ?: app)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(intent)
        }
        EventBus.getDefault().post(LogoutEvent(true))
    }

    /**
     * Same as [logout] except that no first launch screen is started.
     *
     * @param activity The activity that called this
     */
    fun logoutWithoutRestart(activity: Activity?) {
        // Logout out of flipboard
        if (ConfigStore.getConfig().invalidateSessionWhenUserLogsOut && user.uid != "0") {
            // Same steps as logout without the first launch screen, except markFirstLaunch runs
            // before the broadcast; the LogoutEvent carries false.
            flapClient.client.logout().subscribeOnIo().subscribe(EmptySubscriber())
        }
        markFirstLaunch()
        ShareHelper.broadcastUserSync(instance.user, instance.tuuid, "flipboard", true)
        activity?.finish()
        sendQuitBroadcast()
        resetUserState()
        EventBus.getDefault().post(LogoutEvent(false))
    }

    fun sendQuitBroadcast() {
        val quitIntent = Intent()
        quitIntent.action = "flipboard.app.QUIT"
        app.sendBroadcast(quitIntent)
    }

    fun resetUserState() {
        // tuuid is nulled first so that persistUserIdentity, run by the user setter below,
        // generates a fresh one for the logged-out user.
        tuuid = null
        // The new "0" user is stripped of stored items and accounts before it is installed; the
        // global user prefs are cleared afterwards.
        val newUser = User("0")
        newUser.clearOldItemStorage()
        newUser.removeAccounts(ArrayList(newUser.accounts.values))
        newUser.accounts.clear()
        FavoritesRepository.clearFavorites()
        user = newUser
        preferences.edit()
                .remove("content_guide_language")
                .remove("content_guide_locale").apply()
        val editor = Preferences.globalUserSharedPrefs.edit()
        editor.clear()
        editor.apply()
        SectionDataCache.clearAll()
    }

    private fun notifySectionsReset() {
        observable.notifyObservers(SectionsAndAccountMessage.RESET_SECTIONS, user.sections)
    }

    /**
     * Notify observers of an account change
     */
    fun notifyAccountUpdated() {
        observable.notifyObservers(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, user)
    }

    fun setTuuidFrom(from: String, tuuid: String) {
        // Accepted only when the source equals "Sstream", ignoring case; any other source is
        // ignored. The value is not persisted here, only by persistUserIdentity.
        if (from.equals("Sstream", ignoreCase = true)) {
            this.tuuid = tuuid
        }
    }

    fun setUdidFrom(from: String, udid: String) {
        if (from.equals("Sstream", ignoreCase = true)) {
            this.udid = udid
        }
    }

    fun deleteUserData(user: User) {
        // The logged-out uid "0" is skipped. Each table is cleared in its own transaction through
        // useTable, so one failing table does not undo the others.
        if (user.uid == "0") {
            return
        }
        for (table in arrayOf("sections", "accounts", "userstate", "magazines")) {
            useTable(table, object : DatabaseHandler() {
                override fun createTable() {
                    val count = deleteRows("uid = ?", arrayOf(user.uid))
                    serviceLog.info("Deleted %d rows for user %s from table %s", count, user, table)
                }
            })
        }
    }

    fun requestApiToken(user: User, observer: Flap.Callback<Map<String, Any>>?) {
        // Without a client id, apiClients.json is loaded first and this method calls itself again
        // on success; the token request then stores both returned tokens through setApiTokens
        // before notifying the observer.
        if (apiClientId == null) {
            Log.log(Log.Level.DEBUG, "apiClientId is empty. Request api client id")
            loadApiClients(object : Flap.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    Log.log(Log.Level.DEBUG, "Got api client id")
                    requestApiToken(user, observer)
                }

                override fun onError(message: String) {
                    observer?.onError(message)
                }
            })
        } else {
            Log.log(Log.Level.DEBUG, "Request API token from flap")
            flap.fetchApiToken(user, apiClientId, object : Flap.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    val access = Util.getString(result, "access_token", null)
                    val refresh = Util.getString(result, "refresh_token", null)
                    setApiTokens(user, access, refresh)
                    observer?.onSuccess(result)
                }

                override fun onError(message: String) {
                    serviceLog.error("failure when requesting api token %s", message)
                    observer?.onError(message)
                }
            })
        }
    }

    fun setApiTokens(user: User, accessToken: String?, refreshToken: String?) {
        // The tokens are kept on the manager and, when the user has a flipboard account, also
        // written into its metadata, saved and broadcast.
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        val account = user.getAccountForService("flipboard")
        if (account != null) {
            account.meta.accessToken = accessToken
            account.meta.refreshToken = refreshToken
            account.save()
            ShareHelper.broadcastUserSync(user, instance.tuuid, "flipboard", false)
        }
    }

    fun uploadImage(imageData: ByteArray, mimeType: String, observer: Flap.Callback<Map<String, Any>>) {
        flap.uploadImage(user, imageData, mimeType, observer)
    }

    fun fetchUserData(obs: Flap.Callback<Map<String, Any>>) {
        flap.fetchUserData(user, obs)
    }

    fun refreshConfigBlocking(): ConfigSetting {
        // Networking is resumed for the fetch and paused again only if it was paused before and no
        // activity is active. The wait ends at a deadline 20 seconds ahead; after a timeout or
        // interruption the config currently held is returned.
        val wasPaused = networkManager.isPausedNow
        networkManager.resumeNetworking()
        val configFile = getWatchedFile("config.json")
        configFile.fetch()
        try {
            configFile.waitUntilReady(System.currentTimeMillis() + 20000L)
        } catch (e: InterruptedException) {
            Log.MAIN.info("%-E", e)
        }
        if (wasPaused && !ActivityTracker.isActive) {
            networkManager.pauseNetworking()
        }
        return ConfigStore.getConfig()
    }

    fun initPushNotificationSettings(user: User?) {
        if (user == null) {
            return
        }
        // Only settings missing from the user's map are added. If any stored setting is enabled,
        // each new one is false; otherwise it takes the config default, true when absent. E.g.
        // with {"a": true} stored and config settings a and b, b is added as false; with nothing
        // stored b gets its default. The map is saved only when something was added.
        val pushNotificationSettings = ConfigStore.getConfig().pushNotificationSettings
        val defaults: Map<String, Any?> = ConfigStore.getConfig().pushNotificationSettingsDefaults ?: ArrayMap()
        val settingDefaults = ArrayList<Pair<String, Boolean>>(pushNotificationSettings?.size ?: 0)
        if (pushNotificationSettings != null) {
            for (setting in pushNotificationSettings) {
                settingDefaults.add(Pair(setting, Util.getBoolean(defaults, setting, true)))
            }
        }
        val pushSettings: MutableMap<String, Boolean> = user.pushSettings ?: ArrayMap()
        var anyEnabled = false
        for (enabled in pushSettings.values) {
            anyEnabled = anyEnabled or enabled
            if (anyEnabled) {
                break
            }
        }
        var changed = false
        for ((key, defaultValue) in settingDefaults) {
            if (!pushSettings.containsKey(key)) {
                pushSettings[key] = !anyEnabled && defaultValue
                changed = true
            }
        }
        if (changed) {
            user.setPushSettings(pushSettings)
        }
    }

    fun hasConfigService(id: String?): Boolean {
        // A null id is never present.
        return id != null && ConfigServiceRegistry.getServicesById().containsKey(id)
    }

    fun getConfigServiceIfPresent(id: String?): ConfigService? {
        return ConfigServiceRegistry.getServicesById()[id]
    }

    /** The config of the app's own service. */
    val configService: ConfigService
        get() = findService("flipboard")

    /**
     * Get the config for a service, falling back to a new one for unknown ids.
     */
    fun findService(id: String?): ConfigService {
        // A null id is logged and looked up as "flipboard"; an unknown id gets a new ConfigService
        // with that id, which is not added to the registry.
        if (id == null) {
            serviceLog.warn("null service provided for getConfigService")
        }
        val serviceName = id ?: "flipboard"
        var service = ConfigServiceRegistry.getServicesById()[serviceName]
        if (service == null) {
            service = ConfigService()
            service.id = serviceName
        }
        return service
    }

    fun getConfigServiceFromDomain(domain: String?): ConfigService? {
        if (domain == null) {
            serviceLog.warn("null service provided for getConfigServiceFromDomain")
            return null
        }
        return ConfigServiceRegistry.getDomainServices()[domain]
    }

    /**
     * Returns true if we want to display a roadblock that provides additional context for metering in a
     * given service.
     *
     * @param serviceName the ID of the service of the content in question
     * @return whether to display the roadblock
     */
    fun isMeteringRoadblockEverywhere(serviceName: String): Boolean {
        // Empty names and unknown services never show the roadblock.
        if (TextUtils.isEmpty(serviceName)) {
            return false
        }
        val service = ConfigServiceRegistry.getServicesById()[serviceName]
        return service != null && service.meteringShowRoadblockViewsEverywhere
    }

    val configServicesWithAccounts: List<ConfigService>
        get() {
            val ret = ArrayList<ConfigService>()
            // Keeps registry order and includes only services for which the user has an account.
            for (service in ConfigServiceRegistry.getServicesById().values) {
                if (user.getAccountForService(service.id) != null) {
                    ret.add(service)
                }
            }
            return ret
        }

    fun getComposableAccounts(): List<Account> {
        val composables = ArrayList<Account>()
        for (service in configServicesWithAccounts) {
            val account = user.getAccountForService(service.id)
            if (account != null && service.canCompose) {
                composables.add(account)
            }
        }
        // The composable accounts come back in reverse registry order.
        Collections.reverse(composables)
        return composables
    }

    private fun loadDynamicStrings() {
        // The listener parses on the IO scheduler. When the file was not updated and a per-locale
        // cache exists, only that cache is read; a cache that throws
        // ArrayIndexOutOfBoundsException is deleted and the full file is parsed instead.
        addWatchedFile("dynamicStrings.json", object : WatchedFile.FileListener {
            override fun onData(name: String, data: ByteArray, isUpdated: Boolean) {
                runOnIo {
                    try {
                        val startTime = System.currentTimeMillis()
                        val localeString = LocaleHelper.currentLocale()
                        val languageKey = flap.resolveLanguage(Locale.getDefault().language, localeString)
                        // The cache path is the watched file's local path with the locale string
                        // appended, so each locale has its own cache.
                        val localFile = File(watchedFiles[name]!!.localFile.absolutePath + localeString)
                        val typeDescriptor = object : TypeReference<Map<String, Any>>() {}
                        var strings: Map<String, Any>? = null
                        if (!isUpdated && localFile.exists()) {
                            serviceLog.info("Only loading the relevant language")
                            val stream = FileInputStream(localFile)
                            strings = try {
                                Json.fromStreamType(stream as InputStream, typeDescriptor.type)
                            } catch (e: ArrayIndexOutOfBoundsException) {
                                CrashReporter.reportException(e)
                                localFile.delete()
                                null
                            }
                        }
                        if (strings == null) {
                            serviceLog.info("Have to load all languages this time")
                            val allStrings: Map<String, Any>? = Json.fromBytesType(data, typeDescriptor.type)
                            if (allStrings != null) {
                                // The exact locale wins, then the resolved language key, then
                                // "en"; if none exists an empty map is used, so getDynamicString
                                // returns null for every key rather than the key.
                                val localized: Map<String, Any> = when {
                                    allStrings.containsKey(localeString) -> Util.getMap(allStrings, localeString)
                                    allStrings.containsKey(languageKey) -> Util.getMap(allStrings, languageKey)
                                    allStrings.containsKey("en") -> Util.getMap(allStrings, "en")
                                    else -> {
                                        Log.MAIN.warn("unable to find dynamic strings for %s: keys=%s", languageKey, allStrings.keys)
                                        ArrayMap()
                                    }
                                }
                                strings = localized
                                // The chosen strings are written to the locale cache on a separate
                                // thread, so dynamicStrings is set without waiting for the write;
                                // a failed write is only logged.
                                object : Thread("write-localized-dynamicstrings") {
                                    override fun run() {
                                        try {
                                            localFile.writeText(Json.toJson(localized))
                                        } catch (e: Exception) {
                                            serviceLog.warn("failed to write localized dynamic strings: %-E", e)
                                        }
                                    }
                                }.start()
                            } else {
                                strings = null
                            }
                        }
                        // A file that does not parse sets dynamicStrings to null, while an
                        // exception above leaves the previous value.
                        dynamicStrings = strings
                        serviceLog.debug("Loading strings took %s ms", System.currentTimeMillis() - startTime)
                    } catch (e: Exception) {
                        serviceLog.warn("failed to parse dynamicStrings.json: %-E", e)
                        CrashReporter.reportException(e)
                    }
                }
            }

            override fun onError(msg: String) {
                serviceLog.warn("fail loading dynamicStrings: %s", msg)
            }

            override fun onMaintenance(msg: String) {
                serviceLog.warn("fail loading dynamicStrings, maintenance: %s", msg)
            }
        })
    }

    fun getDynamicString(key: String?): String? {
        if (key == null) {
            return null
        }
        // Before strings load the key itself is returned; once loaded, a missing key gives null.
        val strings = dynamicStrings
        if (strings != null) {
            return Util.getString(strings, key, null)
        }
        return key
    }

    private fun loadTrendingSearches() {
        addWatchedFile("trendingSearches.json", object : WatchedFile.FileListener {
            override fun onData(name: String, data: ByteArray, isUpdated: Boolean) {
                val searches: List<String>? = Json.fromBytes(data, object : TypeReference<List<String>>() {})
                trendingSearches = searches ?: emptyList()
            }

            override fun onError(msg: String) {
                serviceLog.warn("fail loading trendingSearches: %s", msg)
            }

            override fun onMaintenance(msg: String) {
                serviceLog.warn("fail loading trendingSearches, maintenance: %s", msg)
            }
        })
    }

    private fun loadApiClients(observer: Flap.Callback<Map<String, Any>>?) {
        // The client id is read from device.<key> in apiClients.json; a file without that entry
        // sets apiClientId to null and the observer is not called, and unparsable data throws
        // IOException out of onData. The watched file is asked for a refresh after the listener is
        // added.
        val clientKey = if (inBriefing) briefingDirectoryName else defaultDirectoryName
        addWatchedFile("apiClients.json", object : WatchedFile.FileListener {
            override fun onData(name: String, data: ByteArray, isUpdated: Boolean) {
                var clientId: String? = null
                val clients: Map<String, Any> = Json.fromBytesType(data, object : TypeReference<Map<String, Any>>() {}.type)
                        ?: throw IOException("Bad data in apiClients.json")
                if (clients.containsKey("device")) {
                    val device: Map<String, Any> = Util.getMap(clients, "device")
                    if (device.containsKey(clientKey)) {
                        clientId = Util.getString(device, clientKey, null)
                    }
                }
                apiClientId = clientId
                if (apiClientId != null && observer != null) {
                    observer.onSuccess(clients)
                }
            }

            override fun onError(msg: String) {
                serviceLog.warn("fail loading apiClients: %s", msg)
                observer?.onError(msg)
            }

            override fun onMaintenance(msg: String) {
                serviceLog.warn("fail loading apiClients, maintenance: %s", msg)
                observer?.onError(msg)
            }
        }).requestRefresh()
    }

    val isTopicLocaleMatch: Boolean
        get() {
            val localeSetInConfig = ConfigStore.getConfig().topicLocales
            val languageCodes = ConfigStore.getConfig().topicLanguageCodes
            // True when the config names no topic locales, languages or countries at all, or when
            // any given list holds the device's full locale, language or country. E.g.
            // topicLanguageCodes ["en"] matches a device in en_GB.
            val countryCodes = ConfigStore.getConfig().topicCountryCodes
            // no locale configured || configured and user locale match || configured and user language match || configured and user country match
            return (localeSetInConfig == null && languageCodes == null && countryCodes == null
                    || localeSetInConfig != null && localeSetInConfig.contains(Locale.getDefault().toString())
                    || languageCodes != null && languageCodes.contains(Locale.getDefault().language)
                    || countryCodes != null && countryCodes.contains(Locale.getDefault().country))
        }

    fun useTable(table: String, handler: DatabaseHandler) {
        useTable(table, false, handler)
    }

    fun useTable(table: String, allowMainThread: Boolean, handler: DatabaseHandler) {
        // Main-thread access is only logged as an error; the work still runs.
        if (!allowMainThread && isOnUiThread) {
            serviceLog.error("Database table $table is being accessed on the main thread when it shouldn't be")
        }
        // The transaction is committed only when createTable returns normally; endTransaction and
        // closeCursor run even when it throws. SQLiteException is printed and swallowed, other
        // exceptions propagate after the rollback.
        try {
            val db = database
            handler.database = db
            handler.tableName = table
            db.beginTransaction()
            try {
                handler.createTable()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                handler.closeCursor()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    private val database: SQLiteDatabase
        @Synchronized get() {
            // Synchronized; a failure to open for writing falls back to readableDatabase.
            return try {
                sqLiteOpenHelper.writableDatabase
            } catch (e: Exception) {
                sqLiteOpenHelper.readableDatabase
            }
        }

    val currentActivity: Activity?
        get() = currentActivityRef

    fun setCurrentActivity(activity: Activity) {
        currentActivityRef = activity
    }

    fun onActivityStarted(activity: Activity) {
        ActivityTracker.onActivityStarted(activity)
    }

    fun onActivityStopped(activity: Activity) {
        // Clears the reference only when the stopping activity is the current one, so a stop
        // arriving after the next start does not erase the newer activity.
        if (activity === currentActivityRef) {
            currentActivityRef = null
        }
        ActivityTracker.onActivityStopped(activity)
    }

    @Synchronized
    private fun pauseNetworkIfBackgrounded() {
        // Checked again when the timer fires, so returning to the foreground within the delay
        // keeps networking on.
        if (!ActivityTracker.isActive) {
            serviceLog.debug("last")
            networkManager.pauseNetworking()
        }
    }

    private fun appBackground(navFrom: String) {
        // The delay in seconds comes from the config, with a separate value on wifi; the timer is
        // not cancelled on return, which pauseNetworkIfBackgrounded handles by rechecking.
        val delay = if (networkManager.isWifi) {
            ConfigStore.getConfig().pauseNetworkAfterBackgroundedDelayWifi
        } else {
            ConfigStore.getConfig().pauseNetworkAfterBackgroundedDelay
        }
        Observable.timer(delay.toLong(), TimeUnit.SECONDS).subscribe { pauseNetworkIfBackgrounded() }
        ImageLoader.clearCache()
        serviceLog.debug("appBackground")
        val appEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
        val sessionDuration = SystemClock.elapsedRealtime() - sessionStartTime
        // Sessions longer than 12 hours (43,200,000 ms) or negative are treated as bad: the time
        // is left out and an exception is reported.
        if (sessionDuration < 43200000 && sessionDuration >= 0) {
            appEvent[UsageEvent.CommonEventData.time_spent] = sessionDuration
        } else {
            Log.MAIN.warn("time_spent on exit event is too high/low to be accurate")
            CrashReporter.reportException(IllegalStateException("Invalid time spent on app exit"))
        }
        appEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        // The last navigation method is attached and cleared, so it counts for one session.
        appEvent[UsageEvent.CommonEventData.method] = lastNavigationMethod
        lastNavigationMethod = null
        appEvent.submit()
        UsageManager.onAppBackgrounded()
        AppStateHelper.onAppBackground()
    }

    private fun appForeground(targetId: String) {
        // Networking resumes synchronously; the app-enter usage event is built on the IO scheduler
        // because the advertising id lookup blocks.
        networkManager.resumeNetworking()
        if (!adsTrackingDisabled) {
            runOnIo(Runnable {
                val appEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
                appEvent[UsageEvent.CommonEventData.target_id] = targetId
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    // A null ad info or missing or repairable Play services disables the lookup,
                    // and with it this event, for the rest of the process; an IOException only
                    // leaves the ad fields out of this event.
                    if (adInfo == null) {
                        adsTrackingDisabled = true
                    } else {
                        appEvent["ads_tracking_id"] = adInfo.id
                        appEvent["limit_ads_tracking"] = adInfo.isLimitAdTrackingEnabled
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    adsTrackingDisabled = true
                } catch (e: GooglePlayServicesRepairableException) {
                    adsTrackingDisabled = true
                }
                // navigationSource and pendingNavigationTarget are read and cleared when this task
                // runs, not at the moment the app came to the foreground.
                if (navigationSource != null) {
                    appEvent[UsageEvent.CommonEventData.nav_from] = navigationSource
                    navigationSource = null
                }
                appEvent[UsageEvent.CommonEventData.url] = pendingNavigationTarget
                pendingNavigationTarget = null
                appEvent.submit()
            })
        }
        // The session start is stamped on the calling thread, independent of when the background
        // event work finishes.
        sessionStartTime = SystemClock.elapsedRealtime()
        AppStateHelper.onAppForeground()
        user.onAppForegrounded()
        refreshMagazinesIfStale()
        FavoritesRepository.fetchFavorites().subscribe(EmptySubscriber())
    }

    private fun refreshMagazinesIfStale() {
        val currentTime = SystemClock.elapsedRealtime()
        // The config interval is in seconds; e.g. 600 means magazines are refetched on foreground
        // only after 600,000 ms of elapsed real time since the last fetch.
        val fetchInterval = ConfigStore.getConfig().magazineFetchInterval * 1000
        if (currentTime - lastMagazineFetchTime > fetchInterval) {
            user.fetchMagazines()
            lastMagazineFetchTime = currentTime
        }
    }

    fun resolveUrl(url: String?): String? {
        return if (url == null) null else flap.buildUrl(url, user)
    }

    /**
     * A separate preferences file holding uid, udid and tuuid, read in onStart and by the user
     * getter.
     */
    private val uidPreferences: SharedPreferences
        get() = app.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)

    /**
     * Save the udid, uid and tuuid so we have the same identity next time
     */
    private fun persistUserIdentity() {
        val prefs = uidPreferences
        // A new tuuid is generated when none exists, or when the user is the logged-out "0" while
        // the stored uid is not, as right after a logout.
        if (tuuid == null || ("0" == user.uid && "0" != prefs.getString("uid", null))) {
            tuuid = UUID.randomUUID().toString()
            Log.MAIN.debug("generating a new TUUID: %s", tuuid)
        }
        val storedUid = prefs.getString("uid", null)
        val storedUdid = prefs.getString("udid", null)
        val storedTuuid = prefs.getString("tuuid", null)
        // All three values are rewritten together, and the sync broadcast sent, only when any of
        // them differs from what is stored.
        if (storedUid == null || storedUid != user.uid || storedUdid == null
                || storedUdid != udid || storedTuuid == null || storedTuuid != tuuid) {
            prefs.edit().putString("uid", user.uid).putString("udid", udid).putString("tuuid", tuuid).apply()
            ShareHelper.broadcastUserSync(user, tuuid, null, false)
            prefs.edit().putBoolean("sync_sstream_account", true).apply()
        }
        serviceLog.debug("saved uid=%s udid=%s tuuid=%s", prefs.getString("uid", null), prefs.getString("udid", null),
                prefs.getString("tuuid", null))
    }

    fun markItemsRead(section: Section, items: List<FeedItem>) {
        var marked = false
        // Each unread item is queued, then one call with a null item sends them; nothing is sent
        // when all were already read.
        for (item in items.filter { !it.isRead }) {
            markItemRead(section, item)
            marked = true
        }
        if (marked) {
            markItemRead(section, null)
        }
    }

    /**
     * Queues an item as read, or with a null item sends the queued items to the server.
     */
    fun markItemRead(section: Section?, item: FeedItem?) {
        // An item that can be read and is unread is marked read locally at once and queued when it
        // has an id.
        if (item != null) {
            if (item.canRead && !item.isRead) {
                item.isRead = true
                val id = item.id
                if (id != null) {
                    unreadItems[id] = item
                }
            }
            return
        }
        // A flush needs a section, queued items, a usable network that is not on-demand, and no
        // other flush in flight; otherwise the queue waits for a later call.
        if (section == null) {
            return
        }
        if (unreadItems.isEmpty()) {
            return
        }
        if (!networkManager.shouldUseNetwork) {
            return
        }
        if (networkManager.isOnDemand) {
            return
        }
        if (!markingAsRead.compareAndSet(false, true)) {
            serviceLog.info("letting somebody else mark as read!")
            return
        }
        // The batch is a snapshot. On success only those items leave the queue and, if more were
        // queued meanwhile, another flush starts; on error the flag is released and the items stay
        // queued for the next flush.
        val items = ArrayList(unreadItems.values)
        instance.flap.markRead(user, section.remoteId, section.sectionId, items, object : Flap.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                for (readItem in items) {
                    unreadItems.remove(readItem.id)
                }
                markingAsRead.set(false)
                if (unreadItems.isNotEmpty()) {
                    markItemRead(section, null)
                }
            }

            override fun onError(message: String) {
                serviceLog.warn("failed to mark %d items as read", items.size)
                markingAsRead.set(false)
            }
        })
    }

    private fun recordVersionLaunch(appVersionName: String) {
        // A new version name restarts its launch count at 1, and drops the stored
        // app_version_value when the running version is newer than it.
        preferences.edit().putString("lastLaunchedVersion", appVersionName).putInt("currentVersionLaunchCount", 1).apply()

        // If app was updated, remove the app version key
        val curVersionNumber = parseVersionNumber(appVersionName)
        val oldVersionName = preferences.getStringPref("app_version_value") ?: FLPreferenceFragment.APP_VERSION_DEFAULT
        if (curVersionNumber > parseVersionNumber(oldVersionName)) {
            preferences.edit().remove("app_version_value").apply()
        }
    }

    private fun recordMinorVersionLaunch(version: String) {
        preferences.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", version).apply()
    }

    val backgroundRefetchDurationMillis: Long
        get() {
            // The config value is in seconds; zero or negative falls back to one hour. E.g. 1800
            // gives 1,800,000 ms.
            val duration = ConfigStore.getConfig().refetchSectionsAndConfigJSONBackgroundDuration
            return if (duration <= 0L) 3600000L else duration * 1000
        }

    fun updateCurrentEdition(editions: List<ConfigEdition>) {
        // The first edition flagged as current wins; if none is flagged the previous
        // currentEdition is kept.
        for (edition in editions) {
            if (edition.currentEdition) {
                currentEdition = edition
                break
            }
        }
    }

    fun setContentGuideLocale(language: String, locale: String) {
        val editor = preferences.edit()
        // Both system sentinels remove the stored choice; otherwise both values are stored. The
        // content guide file is then reloaded if watched, and recommended boards cleared.
        if (language == "language_system" && locale == "locale_system") {
            editor.remove("content_guide_language").remove("content_guide_locale")
        } else {
            editor.putString("content_guide_language", language).putString("content_guide_locale", locale)
        }
        editor.apply()
        invalidateContentGuide()
        user.clearRecommendedBoards()
    }

    private fun invalidateContentGuide() {
        synchronized(watchedFiles) {
            watchedFiles["contentGuide.json"]?.reload()
        }
    }

    val installedVersion: String?
        get() {
            // The stored value is cached after the first read; a debuggable build with nothing
            // stored reports "unknownBundle". clearInstalledVersion drops the cache so the next
            // read goes back to preferences.
            if (installedVersionValue == null) {
                installedVersionValue = preferences.getString("installed_version", null)
            }
            if (installedVersionValue == null && DisplayUtil.isDebuggable(appContext)) {
                installedVersionValue = "unknownBundle"
            }
            return installedVersionValue
        }

    fun clearInstalledVersion() {
        installedVersionValue = null
    }

    /**
     * Adapter installed in onStart through Json.setJsonSerializer; both directions delegate to
     * flipboard.json.Json.
     */
    private class JsonConverter : JsonSerializer {
        override fun <T> fromJson(json: String, type: Class<T>): T? {
            return Json.fromJson(json, type)
        }

        override fun toJson(value: Any?): String {
            return Json.toJson(value)
        }
    }

    companion object {
        @JvmField
        var debugMode = false

        /**
         * Device flags are computed once from Build prefixes when the companion initializes;
         * isStandardDevice is true only when neither prefix check matched.
         */
        @JvmField
        val isBarnesDevice = Build.MANUFACTURER.startsWith("Barnes")

        @JvmField
        val isKindleDevice = Build.MODEL.startsWith("Kindle") || Build.MANUFACTURER.startsWith("Amazon")

        @JvmField
        val isStandardDevice = !isKindleDevice && !isBarnesDevice

        /**
         * When true, items hold back their source magazine URL (ItemFromServer.sourceMagazineURL).
         * No file sets it, so it stays false.
         */
        @JvmField
        var resources = false

        /**
         * The most recently constructed manager; instance throws a NullPointerException when read
         * before any construction.
         */
        private var current: FlipboardManager? = null

        @JvmStatic
        val instance: FlipboardManager
            get() = current!!

        /**
         * Called from the constructor before anything else, so later construction problems can be
         * reported.
         */
        fun initCrashReporting(appContext: Context) {
            Fabric.with(appContext, Crashlytics())
        }

        val isChromebook: Boolean by lazy {
            // A null device name gives false; otherwise the whole name must end in "_cheets" or
            // start with "cheets_".
            val device = Build.DEVICE
            device != null && device.matches(Regex(".+_cheets|cheets_.+"))
        }
    }

    private class ActivityFetcherFactory : () -> ActivityFetcher {
        override operator fun invoke(): ActivityFetcher = ActivityFetcher()
    }

    private class ChromebookCheck : () -> Boolean {
        private fun isChromebook(): Boolean {
            val pm = instance.appContext.packageManager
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
        override operator fun invoke(): Boolean = ConfigStore.getConfig().disableNetworkingWhenPaused
    }

    private class WebViewJsonConverter : WebViewBridgeOptions {

        override fun <T> toJson(src: T): String {
            return Json.toJson(src)
        }

        override fun <T> fromJson(json: String, classOfT: Class<T>): T {
            return Json.fromJson(json, classOfT)
        }
    }

    /**
     * Wraps a caller's callback for one commentary request: results are merged into the local
     * items by activity id before the caller is told, and failures are retried.
     */
    private inner class CommentaryCallback(
            private val itemMap: HashMap<String, FeedItem>,
            private val callback: Flap.CommentaryCallback?,
            private val pendingItems: ArrayList<String>
    ) : Flap.CommentaryCallback {
        /**
         * Shared with RetryRunnable, which reuses this callback, so errors accumulate across
         * retries.
         */
        private var errorCount = 0

        internal inner class RetryRunnable : Runnable {
            override fun run() {
                flap.fetchCommentary(user, pendingItems, this@CommentaryCallback)
            }
        }

        override fun onSuccess(result: CommentaryResult?) {
            if (result != null && result.items != null) {
                for (i in result.items!!) {
                    // Returned ids that were not in the request are logged and skipped.
                    val item = itemMap[i.id]
                    if (item == null) {
                        serviceLog.warn("Null item for %s", i.id)
                        continue
                    }
                    // When both sides have commentary, the new list is kept and each old "twitter"
                    // comment whose non-blank text does not appear in it is appended, adding one
                    // to the count. E.g. two old comments, one matching a new comment's text,
                    // leave the new list plus the other and a count one higher; a blank old text
                    // never matches, so it is always carried over.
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
            // The first two errors schedule a retry 2 s later if the network is up; every error is
            // passed on with ";retrying:true" appended, or from the third error ";retrying:false".
            errorCount++
            if (errorCount <= 2 && networkManager.isNetworkAvailable) {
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

    /**
     * Below API 21, true when the config lists no system-font languages or lists the device's
     * language; the != false comparison turns a null list into true.
     */
    private class UseSystemFontCheck : () -> Boolean {
        override operator fun invoke(): Boolean {
            val sdkVersion = Build.VERSION.SDK_INT
            return sdkVersion < Build.VERSION_CODES.LOLLIPOP && ConfigStore.getConfig().systemFontLanguages?.contains(Locale.getDefault().language) != false
        }
    }

    private class SubscribeEmptyTask : AsyncTask<Any, Any, Any>() {
        protected override fun doInBackground(vararg params: Any): Any {
            return Observable.empty<Any>().subscribeOnComputation().subscribe()
        }
    }
}
