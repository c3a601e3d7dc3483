package flipboard.model

import flipboard.json.JsonBean
import java.util.concurrent.TimeUnit

/**
 * Fields hold the defaults used when a key is absent from the config JSON; names match the JSON
 * keys, so renaming a field changes which key it reads.
 */
class ConfigSetting : JsonBean() {

    val FeedFetchInitialItemCount = 10
    val FeedFetchLoadMoreItemCount = 20

    val MaxFavoritesCount: Int=10
    val MaxSavedItemCount: Int=30
    val DefaultMagazineImageURLString: String="https://cdn.newsreader.example/assets/invite-contributor/empty-page-background.jpg"
    /**
     * 18 hours: 18 * 60 * 60 = 64800 seconds.
     */
    val MaxStateRestoreAgeSeconds: Long = 18 * 60 * 60;

    val TopicLocales: List<String>? = null
    val TopicLanguageCodes: List<String>? = null
    val TopicCountryCodes: List<String>? = null
    val EnableRainbowUnderlineInHome: Boolean=false
    val InstallFlipboardShortcutFromBriefing: Boolean=true
    val EnableFlipboardIconInAppDrawerFromBriefing: Boolean=true
    val AppDownloadURL: String?=null
    val AppRatingURL: String?=null
    val AppRatingBriefingURL: String="market://details?id=app.example.briefing"
    val AppMinimumVersion: String? =null
    val AppLatestVersion: String? =null
    val TermsOfUseURLString: String=""
    val PrivacyPolicyURLString: String=""
    val CopyrightUrl: String="https://about.newsreader.example/copyright/?fromApp=true"
    val TrademarkUrl: String="https://about.newsreader.example/trademark/?fromApp=true"
    val AccountHelpURLString: String="https://accounts.newsreader.example/accounts/help"

    val InvalidateSessionWhenUserLogsOut: Boolean=true

    /**
     * Kept private so callers read it through getWebViewRefererString, which applies the
     * placeholder conversion.
     */
    private var WebViewRefererString: String? = null
    val UsageSessionRefreshInterval: Float=0.toFloat()
    val Pins: List<PinWrapper>? =null
    val WebViewAppIntentBlacklist: List<String>? = null
    val SystemFontLanguages: List<String>? =null
    val UserSupportBlackList: List<String> = listOf("1506401209")
    // Days to wait for user to confirm email address
    val confirmEmailPromptDelayDays: Int = 7
    /**
     * 24 hours expressed in seconds, 86400.
     */
    val FollowDiscoveryInjectionMinimumRefreshInterval: Long = TimeUnit.HOURS.toSeconds(24)
    val FollowDiscoveryTopicWhiteList: List<String> = emptyList()
    val EnableWebViewJavascript: Boolean=true
    val FacebookSingleSignOnReadPermissions: String = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email"
    val FacebookSingleSignOnPublishPermissions: String = "publish_stream,manage_pages"
    val LogUpdateFeedFailuresCausedByNetworkErrors: Boolean=false
    val PhotoSaveDomainBlacklist: List<String> = listOf("www.500px.com")
    val UsageV2Host: String = "https://ue.newsreader.example/usage"
    val BetaUsageV2Host: String = "https://ue-test.newsreader.example/usage"
    val NotificationFetchLimitOverride: Int = 50
    /**
     * 10 minutes in seconds (600); the companion maximum below is 2 hours, 7200.
     */
    val DaydreamFeedFetchInterval: Long = TimeUnit.MINUTES.toSeconds(10)
    val DaydreamFeedFetchIntervalMax: Long = TimeUnit.HOURS.toSeconds(2)
    val BriefingTopicCardRowLimit: Int = 3
    val MagazineFetchInterval: Long = 0
    val FeedFetchLibraryTimeoutInterval: Int = 100
    val MinLaunchesToDisplayRateMe:Int=0
    val MinLaunchesToDisplayUpdate:Int=0
    val MinTimeToDisplayRateMe:Float=0f
    val MaxUpdateAlerts:Int=0
    val MinTimeToDisplayRateMeAfterRateLater:Float=0f
    val EnableSamsungSso:Boolean=false
    val DisableNetworkingWhenPaused: Boolean=false
    val PauseNetworkAfterBackgroundedDelay: Long = 60
    /**
     * Initialized from the field above when this object is constructed, so both start at 60.
     */
    val PauseNetworkAfterBackgroundedDelayWifi: Long = PauseNetworkAfterBackgroundedDelay
    val MaxTimesToDisplayRateMe:Int=2
    val HappyUserMinimumDaysSinceLastCrash: Int = 7
    val HappyUserMinimumDetailViewsSinceLastCrash: Int = 4
    val HappyUserHasOwnLocale: Boolean = true
    val ActiveUserMinimumAppUsesPeriod: Int = 7
    val ActiveUserMinimumAppUsesLastPeriod: Int = 7
    val EnableBriefingAds: Boolean=false
    val EnableDFPPreTaggingPhase2c: Boolean=false
    val EnableBriefingDFPPreTaggingPhase2c: Boolean=false
    val DFPMinAppVersionNative: String?=null
    val DFPMinAppVersionNativeBriefing: String?=null
    /**
     * 7 days in seconds, 604800.
     */
    val BriefingHideTopicCardAfterDismissTimeoutSeconds: Long = TimeUnit.DAYS.toSeconds(7)
    val BriefingAutoRefreshTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    val BriefingAdsLimit: Int = 4
    val PushNotificationSettings: List<String>? = null
    val PushNotificationSettingsDefaults: Map<String, Any>? = null
    val PushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
    /**
     * First reminder after 1 day (86400 s), then every 4 days (345600 s), at most 3 times.
     */
    val FirstRunNotificationInitialDelay: Long = TimeUnit.DAYS.toSeconds(1)
    val FirstRunNotificationRepeatDelay: Long = TimeUnit.DAYS.toSeconds(4)
    val FirstRunNotificationMaxTimes: Int = 3
    val ModifyUserAgentForTabletServiceLogin: Boolean = true
    val RefetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    val DisableOpenMeasurementSDK: Boolean = false
    val MaxNumberEmailsPerLookupRequest = 100
    val EnableBrandSafetyPerformanceTracking = true
    val ShowPersistentVideoTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    val EnableGroupNotification: Boolean = true
    val AllowUsingPreloadedArticleContent: Boolean = true
    val AllowSharingImageData: Boolean = true
    val EnableBriefingDfpPersistentVideoAds: Boolean = true
    val BriefingMraidAdsTimeoutSeconds: Long = 5
    val DfpMraidAdsTimeoutSeconds: Long = 5
    /**
     * Nullable but defaulting to empty, so a missing key yields an empty map while an explicit
     * JSON null can still produce null.
     */
    val AdPacing: Map<String, List<Int>>? = emptyMap()
    val NGLFeedConfigs: List<NglFeedConfig>? = emptyList()
    val DFPMinAppVersionBanner: Map<String, String>? = emptyMap()
    val DFPMinAppVersionBannerBriefing: Map<String, String>? = emptyMap()

    /**
     * Converts the "%@" placeholder to "%s" so the result can be passed to String.format; returns
     * "" rather than null when unset.
     */
    fun getWebViewRefererString(): String {
        return if (WebViewRefererString != null) WebViewRefererString!!.replace("%@", "%s") else ""
    }
}
