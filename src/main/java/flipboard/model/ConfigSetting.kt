/*
 * Holds the app's remote configuration as one Gson-mapped bean. Each property gets its built-in
 * default when the object is constructed, and Gson then overwrites only the fields whose JSON key
 * is present in the payload. Keys are matched through SerializedName, so renaming a Kotlin
 * property keeps the mapping, but changing an annotation string breaks it. Most durations are
 * plain seconds built with TimeUnit. The only computed member, webViewRefererString, reads the
 * private referer value and rewrites its placeholder for Java string formatting.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonBean
import java.util.concurrent.TimeUnit

/**
 * Fields hold the defaults used when a key is absent from the config JSON; each reads the
 * capitalized JSON key named in its SerializedName.
 */
class ConfigSetting : JsonBean() {

    /**
     * The type is inferred as Int from the literal: 10 items on the first fetch, against 20 for
     * each load-more page below.
     */
    @SerializedName("FeedFetchInitialItemCount")
    val feedFetchInitialItemCount = 10
    @SerializedName("FeedFetchLoadMoreItemCount")
    val feedFetchLoadMoreItemCount = 20

    /**
     * Upper bounds for favorites and saved items default to 10 and 30 until the config supplies
     * other values.
     */
    @SerializedName("MaxFavoritesCount")
    val maxFavoritesCount: Int=10
    @SerializedName("MaxSavedItemCount")
    val maxSavedItemCount: Int=30
    @SerializedName("DefaultMagazineImageURLString")
    val defaultMagazineImageURLString: String="https://cdn.newsreader.example/assets/invite-contributor/empty-page-background.jpg"
    /**
     * 18 * 60 * 60 = 64800 seconds, that is 18 hours; a config value is taken as seconds too.
     */
    @SerializedName("MaxStateRestoreAgeSeconds")
    val maxStateRestoreAgeSeconds: Long = 18 * 60 * 60;

    /**
     * The three topic lists default to null rather than empty, so callers must handle their
     * absence.
     */
    @SerializedName("TopicLocales")
    val topicLocales: List<String>? = null
    @SerializedName("TopicLanguageCodes")
    val topicLanguageCodes: List<String>? = null
    @SerializedName("TopicCountryCodes")
    val topicCountryCodes: List<String>? = null
    @SerializedName("EnableRainbowUnderlineInHome")
    val enableRainbowUnderlineInHome: Boolean=false
    @SerializedName("InstallFlipboardShortcutFromBriefing")
    val installFlipboardShortcutFromBriefing: Boolean=true
    @SerializedName("EnableFlipboardIconInAppDrawerFromBriefing")
    val enableFlipboardIconInAppDrawerFromBriefing: Boolean=true
    @SerializedName("AppDownloadURL")
    val appDownloadURL: String?=null
    @SerializedName("AppRatingURL")
    val appRatingURL: String?=null
    @SerializedName("AppRatingBriefingURL")
    val appRatingBriefingURL: String="market://details?id=app.example.briefing"
    @SerializedName("AppMinimumVersion")
    val appMinimumVersion: String? =null
    @SerializedName("AppLatestVersion")
    val appLatestVersion: String? =null
    /**
     * These two URLs default to empty strings, not null, so callers need an emptiness check rather
     * than a null check.
     */
    @SerializedName("TermsOfUseURLString")
    val termsOfUseURLString: String=""
    @SerializedName("PrivacyPolicyURLString")
    val privacyPolicyURLString: String=""
    @SerializedName("CopyrightUrl")
    val copyrightUrl: String="https://about.newsreader.example/copyright/?fromApp=true"
    @SerializedName("TrademarkUrl")
    val trademarkUrl: String="https://about.newsreader.example/trademark/?fromApp=true"
    @SerializedName("AccountHelpURLString")
    val accountHelpURLString: String="https://accounts.newsreader.example/accounts/help"

    @SerializedName("InvalidateSessionWhenUserLogsOut")
    val invalidateSessionWhenUserLogsOut: Boolean=true

    /**
     * Kept private so callers read it through webViewRefererString, which applies the
     * placeholder conversion.
     */
    @SerializedName("WebViewRefererString")
    private var webViewRefererStringValue: String? = null
    /**
     * 0.toFloat() is just 0f, so the interval stays zero until the config supplies one.
     */
    @SerializedName("UsageSessionRefreshInterval")
    val usageSessionRefreshInterval: Float=0.toFloat()
    /**
     * Nullable lists here default to null, so an absent key and an explicit JSON null look the
     * same to callers.
     */
    @SerializedName("Pins")
    val pins: List<PinWrapper>? =null
    @SerializedName("WebViewAppIntentBlacklist")
    val webViewAppIntentBlacklist: List<String>? = null
    @SerializedName("SystemFontLanguages")
    val systemFontLanguages: List<String>? =null
    /**
     * A non-null list with one built-in entry; a config value replaces the whole list rather than
     * adding to it.
     */
    @SerializedName("UserSupportBlackList")
    val userSupportBlackList: List<String> = listOf("1506401209")
    // Days to wait for user to confirm email address
    val confirmEmailPromptDelayDays: Int = 7
    /**
     * 24 hours in seconds: TimeUnit.HOURS.toSeconds(24) = 86400.
     */
    @SerializedName("FollowDiscoveryInjectionMinimumRefreshInterval")
    val followDiscoveryInjectionMinimumRefreshInterval: Long = TimeUnit.HOURS.toSeconds(24)
    /**
     * Empty by default, so the list has no entries until the config provides them.
     */
    @SerializedName("FollowDiscoveryTopicWhiteList")
    val followDiscoveryTopicWhiteList: List<String> = emptyList()
    @SerializedName("EnableWebViewJavascript")
    val enableWebViewJavascript: Boolean=true
    /**
     * Permission names are kept as one comma-separated string, and splitting is left to the reader
     * of this field.
     */
    @SerializedName("FacebookSingleSignOnReadPermissions")
    val facebookSingleSignOnReadPermissions: String = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email"
    @SerializedName("FacebookSingleSignOnPublishPermissions")
    val facebookSingleSignOnPublishPermissions: String = "publish_stream,manage_pages"
    @SerializedName("LogUpdateFeedFailuresCausedByNetworkErrors")
    val logUpdateFeedFailuresCausedByNetworkErrors: Boolean=false
    @SerializedName("PhotoSaveDomainBlacklist")
    val photoSaveDomainBlacklist: List<String> = listOf("www.500px.com")
    /**
     * Normal and beta usage reporting have separate default hosts, and the config can override
     * each one on its own.
     */
    @SerializedName("UsageV2Host")
    val usageV2Host: String = "https://ue.newsreader.example/usage"
    @SerializedName("BetaUsageV2Host")
    val betaUsageV2Host: String = "https://ue-test.newsreader.example/usage"
    @SerializedName("NotificationFetchLimitOverride")
    val notificationFetchLimitOverride: Int = 50
    /**
     * 10 minutes = 600 seconds, with a separate maximum below of 2 hours = 7200 seconds.
     */
    @SerializedName("DaydreamFeedFetchInterval")
    val daydreamFeedFetchInterval: Long = TimeUnit.MINUTES.toSeconds(10)
    @SerializedName("DaydreamFeedFetchIntervalMax")
    val daydreamFeedFetchIntervalMax: Long = TimeUnit.HOURS.toSeconds(2)
    @SerializedName("BriefingTopicCardRowLimit")
    val briefingTopicCardRowLimit: Int = 3
    /**
     * Zero by default, like RefetchSectionsAndConfigJSONBackgroundDuration; only the config can
     * make it nonzero.
     */
    @SerializedName("MagazineFetchInterval")
    val magazineFetchInterval: Long = 0
    @SerializedName("FeedFetchLibraryTimeoutInterval")
    val feedFetchLibraryTimeoutInterval: Int = 100
    /**
     * The rate-me and update thresholds all default to zero except MaxTimesToDisplayRateMe, which
     * is 2.
     */
    @SerializedName("MinLaunchesToDisplayRateMe")
    val minLaunchesToDisplayRateMe:Int=0
    @SerializedName("MinLaunchesToDisplayUpdate")
    val minLaunchesToDisplayUpdate:Int=0
    @SerializedName("MinTimeToDisplayRateMe")
    val minTimeToDisplayRateMe:Float=0f
    @SerializedName("MaxUpdateAlerts")
    val maxUpdateAlerts:Int=0
    @SerializedName("MinTimeToDisplayRateMeAfterRateLater")
    val minTimeToDisplayRateMeAfterRateLater:Float=0f
    @SerializedName("EnableSamsungSso")
    val enableSamsungSso:Boolean=false
    @SerializedName("DisableNetworkingWhenPaused")
    val disableNetworkingWhenPaused: Boolean=false
    @SerializedName("PauseNetworkAfterBackgroundedDelay")
    val pauseNetworkAfterBackgroundedDelay: Long = 60
    /**
     * Initialized from pauseNetworkAfterBackgroundedDelay when the object is built, so it starts
     * at 60. Gson sets fields after construction, so a JSON value for
     * PauseNetworkAfterBackgroundedDelay alone leaves this one at 60.
     */
    @SerializedName("PauseNetworkAfterBackgroundedDelayWifi")
    val pauseNetworkAfterBackgroundedDelayWifi: Long = pauseNetworkAfterBackgroundedDelay
    @SerializedName("MaxTimesToDisplayRateMe")
    val maxTimesToDisplayRateMe:Int=2
    @SerializedName("HappyUserMinimumDaysSinceLastCrash")
    val happyUserMinimumDaysSinceLastCrash: Int = 7
    @SerializedName("HappyUserMinimumDetailViewsSinceLastCrash")
    val happyUserMinimumDetailViewsSinceLastCrash: Int = 4
    @SerializedName("HappyUserHasOwnLocale")
    val happyUserHasOwnLocale: Boolean = true
    @SerializedName("ActiveUserMinimumAppUsesPeriod")
    val activeUserMinimumAppUsesPeriod: Int = 7
    @SerializedName("ActiveUserMinimumAppUsesLastPeriod")
    val activeUserMinimumAppUsesLastPeriod: Int = 7
    @SerializedName("EnableBriefingAds")
    val enableBriefingAds: Boolean=false
    @SerializedName("EnableDFPPreTaggingPhase2c")
    val enableDFPPreTaggingPhase2c: Boolean=false
    @SerializedName("EnableBriefingDFPPreTaggingPhase2c")
    val enableBriefingDFPPreTaggingPhase2c: Boolean=false
    @SerializedName("DFPMinAppVersionNative")
    val dFPMinAppVersionNative: String?=null
    @SerializedName("DFPMinAppVersionNativeBriefing")
    val dFPMinAppVersionNativeBriefing: String?=null
    /**
     * 7 days = 604800 seconds; the auto-refresh timeout below is 30 minutes = 1800 seconds.
     */
    @SerializedName("BriefingHideTopicCardAfterDismissTimeoutSeconds")
    val briefingHideTopicCardAfterDismissTimeoutSeconds: Long = TimeUnit.DAYS.toSeconds(7)
    @SerializedName("BriefingAutoRefreshTimeoutSeconds")
    val briefingAutoRefreshTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    @SerializedName("BriefingAdsLimit")
    val briefingAdsLimit: Int = 4
    @SerializedName("PushNotificationSettings")
    val pushNotificationSettings: List<String>? = null
    /**
     * Values are typed Any, so Gson fills them with its generic types, such as Double for numbers,
     * String, Boolean or nested maps.
     */
    @SerializedName("PushNotificationSettingsDefaults")
    val pushNotificationSettingsDefaults: Map<String, Any>? = null
    @SerializedName("PushNotificationSettingsGrouped")
    val pushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
    /**
     * 1 day = 86400 seconds before the first notice, then 4 days = 345600 seconds between repeats,
     * up to 3 times by default.
     */
    @SerializedName("FirstRunNotificationInitialDelay")
    val firstRunNotificationInitialDelay: Long = TimeUnit.DAYS.toSeconds(1)
    @SerializedName("FirstRunNotificationRepeatDelay")
    val firstRunNotificationRepeatDelay: Long = TimeUnit.DAYS.toSeconds(4)
    @SerializedName("FirstRunNotificationMaxTimes")
    val firstRunNotificationMaxTimes: Int = 3
    @SerializedName("ModifyUserAgentForTabletServiceLogin")
    val modifyUserAgentForTabletServiceLogin: Boolean = true
    @SerializedName("RefetchSectionsAndConfigJSONBackgroundDuration")
    val refetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    @SerializedName("DisableOpenMeasurementSDK")
    val disableOpenMeasurementSDK: Boolean = false
    /**
     * The type is inferred as Int from 100, and the next flag is likewise an inferred Boolean.
     */
    @SerializedName("MaxNumberEmailsPerLookupRequest")
    val maxNumberEmailsPerLookupRequest = 100
    @SerializedName("EnableBrandSafetyPerformanceTracking")
    val enableBrandSafetyPerformanceTracking = true
    @SerializedName("ShowPersistentVideoTimeoutSeconds")
    val showPersistentVideoTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    @SerializedName("EnableGroupNotification")
    val enableGroupNotification: Boolean = true
    @SerializedName("AllowUsingPreloadedArticleContent")
    val allowUsingPreloadedArticleContent: Boolean = true
    @SerializedName("AllowSharingImageData")
    val allowSharingImageData: Boolean = true
    @SerializedName("EnableBriefingDfpPersistentVideoAds")
    val enableBriefingDfpPersistentVideoAds: Boolean = true
    /**
     * Both ad timeouts default to 5 plain seconds, not built with TimeUnit.
     */
    @SerializedName("BriefingMraidAdsTimeoutSeconds")
    val briefingMraidAdsTimeoutSeconds: Long = 5
    @SerializedName("DfpMraidAdsTimeoutSeconds")
    val dfpMraidAdsTimeoutSeconds: Long = 5
    /**
     * Ad pacing per placement ("feed", ...); a missing key yields an empty map.
     */
    @SerializedName("AdPacing")
    val adPacing: Map<String, List<Int>> = emptyMap()
    /**
     * Nullable but defaulting to an empty list, so it is null only when the JSON carries an
     * explicit null. The two banner maps below follow the same pattern.
     */
    @SerializedName("NGLFeedConfigs")
    val nGLFeedConfigs: List<NglFeedConfig>? = emptyList()
    @SerializedName("DFPMinAppVersionBanner")
    val dFPMinAppVersionBanner: Map<String, String>? = emptyMap()
    @SerializedName("DFPMinAppVersionBannerBriefing")
    val dFPMinAppVersionBannerBriefing: Map<String, String>? = emptyMap()

    /**
     * A null stored value yields an empty string. Otherwise each "%@" becomes "%s" so the result
     * can go to String.format; for example, "ref %@" becomes "ref %s".
     */
    val webViewRefererString: String get() {
        return if (webViewRefererStringValue != null) webViewRefererStringValue!!.replace("%@", "%s") else ""
    }
}
