/*
 * Sends ad queries, impressions, clicks and metrics to the ad server through one of two lazily
 * built Retrofit clients, and fetches brand-safety keys through a separately cached OkHttp client.
 * Each public ad call picks the briefing or main client by its fromBriefing flag. Click,
 * impression and query calls first consult optional override functions that can return a ready
 * Observable instead. Both Retrofit clients copy the app's shared OkHttp client and add the same
 * header interceptor, a client-specific identity interceptor and a URL tracker, in that order. The
 * advertising id is fetched inside the header interceptor and kept in object state shared by every
 * request.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.abtest.ExperimentManager
import flipboard.activities.SettingsFragment
import flipboard.json.Json
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import flipboard.resources.Resources2
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.getStringPref
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import flipboard.util.ShareHelper
import flipboard.util.VideoUtil
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * All network requests related to ads.
 */
internal object AdService {
    /**
     * Rewrites every ad request's URL with locale and device query parameters, the budgeting flag
     * and the ad id, then sets the User-Agent; os_version joins the release and the SDK level,
     * e.g. "13/33".
     */
    private val adHeadersInterceptor: Interceptor = Interceptor { chain ->
        val urlBuilder = chain.request().url().newBuilder()
        urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
        urlBuilder.addQueryParameter("device", FlipboardManager.instance.flapClient.device)
        urlBuilder.addQueryParameter("model", FlipboardManager.instance.flapClient.model)
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)

        // Budgeting is disabled when the preference says so, falling back to the resource default;
        // the parameter is only ever sent as true, never as false.
        val disableBudgetDefault = FlipboardManager.instance.resources.getBoolean(Resources2.bool.pref_disable_ad_budgeting_default)
        val disableBudget = FlipboardManager.instance.preferences.getBoolean("disable_ad_budgeting", disableBudgetDefault)
        if (disableBudget) {
            urlBuilder.addQueryParameter("disable_budgeting", true.toString())
        }

        // Fetch the advertising id lazily, giving up after a few failed attempts
        if (advertisingId == null && advertisingIdFailures < 3) {
            // A null result from the ad-id client is not counted as a failure, so the lookup is
            // simply retried on the next request; only thrown exceptions use up one of the three
            // attempts.
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                if (adInfo != null) {
                    // The flag is set first, so a thread that sees the id also sees the flag.
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled
                    advertisingId = adInfo.id
                }
            } catch (e: Exception) {
                Log.MAIN.warnThrowable(e)
                advertisingIdFailures++
            }
        }

        // Both ad parameters are sent only once an id is known; with limited tracking the real id
        // is replaced by a constant UUID, while limit_ad_tracking still reports the flag.
        advertisingId?.let {
            if (!limitAdTracking) {
                urlBuilder.addQueryParameter("advertising_id", it)
            } else {
                urlBuilder.addQueryParameter("advertising_id", UUID(0L, 0L).toString())
            }
            urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
        }

        val requestBuilder = chain.request().newBuilder().url(urlBuilder.build())
        // The User-Agent header is set only when the display helper yields a non-null first value;
        // otherwise the request goes out with whatever header it already had.
        DisplayUtil.getUserAgentInfo(FlipboardManager.instance.appContext).first.let {
            if (it != null) {
                requestBuilder.header("User-Agent", ShareHelper.getUserAgent(it))
            }
        }
        chain.proceed(requestBuilder.build())
    }
    /**
     * Records each outgoing URL for crash reports and passes the request on unchanged; being added
     * last, it sees the parameters added by the earlier interceptors.
     */
    private val urlTrackingInterceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url().toString())
        chain.proceed(request)
    }
    /**
     * Identifies main-app requests by the signed-in user's uid and the API client version.
     */
    private val FLIPBOARD_DATA_PROVIDER: Interceptor by lazy {
        Interceptor { chain ->
            val urlBuilder = chain.request().url().newBuilder()
            urlBuilder.addQueryParameter("user_id", FlipboardManager.instance.user.uid)
            urlBuilder.addQueryParameter("ver", FlipboardManager.instance.flapClient.version)
            val requestBuilder = chain.request().newBuilder().url(urlBuilder.build())
            chain.proceed(requestBuilder.build())
        }
    }
    /**
     * user_id and app_version come from the settable providers and are omitted when a provider is
     * unset or returns null, while ver and user_id_type are fixed values.
     */
    private val BRIEFING_DATA_PROVIDER: Interceptor by lazy {
        Interceptor { chain ->
            val urlBuilder = chain.request().url().newBuilder()
            urlBuilder.addQueryParameter("isFlipboardInstalled", true.toString())
            userIdProvider?.invoke()?.let {
                urlBuilder.addQueryParameter("user_id", it)
            }
            urlBuilder.addQueryParameter("ver", "0.73")
            appVersionProvider?.invoke()?.let {
                urlBuilder.addQueryParameter("app_version", it)
            }
            urlBuilder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
            val requestBuilder = chain.request().newBuilder().url(urlBuilder.build())
            chain.proceed(requestBuilder.build())
        }
    }
    /**
     * Built on first use from a new builder of the shared network client, so the added
     * interceptors affect only this copy; they run in the order added, headers first and URL
     * tracking last.
     */
    private val briefingClient: FlintNetwork by lazy {
        val clone = FlipboardManager.instance.networkManager.client.newBuilder()
        val interceptors = clone.interceptors()
        interceptors.add(adHeadersInterceptor)
        interceptors.add(BRIEFING_DATA_PROVIDER)
        interceptors.add(urlTrackingInterceptor)
        buildRetrofit(clone.build()).build().create(FlintNetwork::class.java)
    }
    /**
     * Same construction as the briefing client, but with the main-app identity interceptor.
     */
    private val flipboardClient: FlintNetwork by lazy {
        val clone = FlipboardManager.instance.networkManager.client.newBuilder()
        val interceptors = clone.interceptors()
        interceptors.add(adHeadersInterceptor)
        interceptors.add(FLIPBOARD_DATA_PROVIDER)
        interceptors.add(urlTrackingInterceptor)
        buildRetrofit(clone.build()).build().create(FlintNetwork::class.java)
    }
    /**
     * Brand-safety lookups get their own 10 MB disk cache in a private app directory and none of
     * the ad interceptors.
     */
    private val brandSafetyClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.cache(Cache(FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE),
                10 * 1024 * 1024.toLong())) // 10 MB
        builder.build()
    }

    /**
     * When set and returning non-null, these replace the network call for queries, impressions and
     * clicks respectively.
     */
    private var queryOverride: (() -> Observable<FlintObject>?)? = null
    private var impressionOverride: ((String, String) -> Observable<FlintObject>?)? = null
    private var clickOverride: ((String) -> Observable<FlintObject>?)? = null

    /**
     * Read by the briefing interceptor on each request; only this object can assign them.
     */
    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set

    /**
     * Filled lazily by the header interceptor; it stays null once three lookups have thrown.
     */
    @Volatile
    private var advertisingId: String? = null
    private var limitAdTracking = false
    private var advertisingIdFailures = 0

    private fun getClient(fromBriefing: Boolean) = if (fromBriefing) briefingClient else flipboardClient

    /**
     * The base URL is read only when a client is first built, so a later preference change does
     * not reach an existing client. Retrofit requires a trailing slash, so one is appended when
     * the stored or default value lacks it.
     */
    private fun buildRetrofit(client: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder().apply {
            addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            this.client(client)
            val baseUrl = getStringPref(Preferences.globalSharedPrefs, "adserver_baseurl")
                    ?: SettingsFragment.getDefaultAdServerUrl()
            this.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
            addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(Json.getGson()))
        }
    }

    /**
     * Returns the click override's Observable when it yields one; otherwise reports the click with
     * the current experiment list.
     */
    @JvmStatic
    fun adClick2(value: String, timestampMillis: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val clickOverride = clickOverride?.invoke(value)
        if (clickOverride != null) {
            return clickOverride
        }
        val client = getClient(fromBriefing)
        return client.adClick(value, timestampMillis, ExperimentManager.getExperimentList())
    }

    @JvmStatic
    fun adImpression2(value: String, event: String, timestampMillis: Long, fromBriefing: Boolean): Observable<FlintObject> {
        val impressionOverride = impressionOverride?.invoke(value, event)
        if (impressionOverride != null) {
            return impressionOverride
        }
        val client = getClient(fromBriefing)
        return client.adImpression(value, event, timestampMillis, ExperimentManager.getExperimentList())
    }

    /**
     * Metrics have no override and always go to the selected client.
     */
    @JvmStatic
    fun adMetric2(metric: String, timestamp: Long, numberOfImpressionProvided: Long, numberOfImpressionOffered: Int?, numberOfAdsToProvide: Int?, adBreakIndex: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        val client = getClient(fromBriefing)
        return client.adMetric(metric, timestamp, numberOfImpressionProvided, numberOfImpressionOffered, numberOfAdsToProvide, adBreakIndex, ExperimentManager.getExperimentList())
    }

    /**
     * Debug preferences and device state are read on every call; mute and test are true or null,
     * and autoplay is "never" or null, so the other case is carried as null rather than false.
     */
    @JvmStatic
    fun adQuery2(sectionId: String, title: String?, categories: List<String>?, count: Int, impressionTrackingUrl: String?, impressionEvent: String?, impressionTimestamp: Long?, lastAdQueriedTimestamp: Int?, targetEndpoint: String?, nextDataToken: String?, isDeviceCallNativeCapable: Boolean?, fromBriefing: Boolean, isNgl: Boolean): Observable<FlintObject> {
        val adOverride = FlipboardManager.instance.preferences.getString("ad_override", null)
        val orderOverride = FlipboardManager.instance.preferences.getString("order_override", null)
        val mute = FLAdManager.isFrequencyCapDisabled().let { true.takeIf { _ -> it } }
        val autoplay = VideoUtil.shouldAutoplay().let { "never".takeUnless { _ -> it } }
        val connectionType = getConnectionType()
        // Connection quality is the network subtype only for mobile connections; wifi and none
        // send 0.
        val connectionQuality = if ("mobile" == connectionType) FlipboardManager.instance.networkManager.networkSubtype else 0
        val test = FlipboardManager.instance.preferences.getBoolean("enable_dfp_test_waterfall", false).let { true.takeIf { _ -> it } }

        // The impression override runs only when all three impression fields are present, and its
        // result is discarded: the query still continues below.
        val impressionOverride = impressionOverride
        if (impressionOverride != null && impressionTrackingUrl != null && impressionEvent != null && impressionTimestamp != null) {
            impressionOverride(impressionTrackingUrl, impressionEvent)
        }

        // A query override that returns null falls through to the real request.
        val override = queryOverride
        if (override != null) {
            val queryOverride = override()
            if (queryOverride != null) {
                return queryOverride
            }
        }

        val client = getClient(fromBriefing)
        return client.adQuery(sectionId, title, categories, count, adOverride, orderOverride,
                impressionTrackingUrl, impressionEvent, impressionTimestamp,
                lastAdQueriedTimestamp, targetEndpoint, connectionType, connectionQuality,
                nextDataToken, mute, isDeviceCallNativeCapable, autoplay,
                ExperimentManager.getExperimentList(), test, isNgl)
    }

    /**
     * Cached responses up to 30 days past their freshness may be served without a network round
     * trip. The call is created eagerly but executed only on subscription, and the response is
     * closed by use after parsing.
     */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        val cacheControl = CacheControl.Builder()
                .maxStale(30, TimeUnit.DAYS)
                .build()
        val request = Request.Builder().cacheControl(cacheControl).url(url).build()
        return Observable.just(brandSafetyClient.newCall(request))
                .subscribeOnIo()
                .map { call ->
                    call.execute().use {
                        val body = it.body()
                        Json.fromStream(body?.byteStream(), BrandSafetyKeys::class.java)
                    }
                }
    }

    /**
     * Collapses every type name other than "none" and "wifi" into "mobile", e.g. "lte" becomes
     * "mobile".
     */
    fun getConnectionType(): String {
        val connectionType = FlipboardManager.instance.networkManager.networkTypeName
        return if ("none" != connectionType && "wifi" != connectionType) "mobile" else connectionType
    }
}
