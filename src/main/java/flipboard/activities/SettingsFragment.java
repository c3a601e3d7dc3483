/*
 * A settings screen built on the platform preference framework, where one fragment class serves
 * nine sections chosen by an integer key in its arguments. onCreate inflates that section's XML
 * and runs its setup method, which seeds defaults, removes rows that do not apply and binds
 * listeners. Row taps reach onPreferenceTreeClick, which opens sub-sections, activities or
 * dialogs. The dialogs write the shared settings file directly, refresh the row summary, and often
 * offer a restart. Push toggles collect in a map that is saved to the user in onDestroy, and the
 * content guide arrives through a watched file wrapped in an Rx Observable.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.text.format.DateUtils;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import flipboard.gui.FLEditText;
import flipboard.gui.ProgressToast;
import flipboard.gui.UrlDrawable;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.settings.FLCheckBoxPreference;
import flipboard.gui.settings.FLPreference;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigService;
import flipboard.model.PushNotificationSettingInfo;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserState;
import flipboard.resources.Resources2;
import flipboard.json.Json;
import flipboard.service.Account;
import flipboard.service.AlertDialogs;
import flipboard.service.ConfigAccessor;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.SectionSync;
import flipboard.service.User;
import flipboard.service.WatchedFile;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashFlusher;
import flipboard.util.HelpshiftHelper;
import flipboard.util.ImageLoader;
import flipboard.util.Log;
import flipboard.util.NavigationHelper;
import flipboard.util.OnboardingPrefs;
import flipboard.util.ShareHelper;
import flipboard.widget.FlipboardWidgetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingsFragment extends FLPreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Set once in the static block below; it decides whether the animate_gifs row is kept on the
     * advanced screen and is also passed to it as its default value.
     */
    public static final boolean isHighMemoryDevice;

    /**
     * Only the lengths of these two arrays are read, by hideEmptySections, which disables the labs
     * or experiments entry when its array is empty.
     */
    private static final String[] labPreferenceKeys = {"always_allow_rotation", "pref_key_test_activity_lab", "pref_key_hidden_comments_test"};
    private static final String[] experimentPreferenceKeys = {"pref_key_first_launch_experiment_override"};
    /**
     * Built-in choices for the API server picker, merged on each opening of showServerUrlDialog
     * with any URLs the user has added and stored under server_base_urls.
     */
    private static final HashSet<String> defaultServerUrls = new HashSet<>(Arrays.asList(
            "https://prod.app.example",
            "https://bogus.app.example",
            "https://gumby.app.example",
            "https://china.app.example",
            "https://staging.app.example"
    ));

    /**
     * Read during class initialisation, so the manager singleton must already be available when
     * this class is first loaded.
     */
    public static final String appVersion = FlipboardManager.getInstance().getAppVersionNumber();
    /**
     * Group 1 is the numeric version, group 2 an optional -override marker and group 3 any
     * remaining suffix. For example, 4.2.1-override-beta gives 4.2.1, -override and -beta, while a
     * plain 4.2.1 leaves groups 2 and 3 null.
     */
    private static final Pattern versionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*");
    /**
     * The numeric part of the real app version; showAppVersionDialog compares typed input against
     * it to decide whether to clear the override.
     */
    static final String versionNumber;
    static {
        Matcher matcher = versionPattern.matcher(appVersion);
        // The result of matches() is not checked, so appVersion must begin with digits or dots;
        // otherwise group(1) throws IllegalStateException and class initialisation fails.
        matcher.matches();
        versionNumber = matcher.group(1);

        // The threshold is 63 * 1024 * 1024 = 66,060,288 bytes, so a 64 MB heap limit (67,108,864
        // bytes) counts as high memory and a 48 MB limit does not.
        isHighMemoryDevice = Runtime.getRuntime().maxMemory() > 63 * 1024 * 1024;
    }

    /**
     * Built-in choices for the ad server picker, merged with user-added entries under
     * ad_server_base_urls in showAdServerDialog.
     */
    private static final HashSet<String> defaultAdServerUrls = new HashSet<>(Arrays.asList(
            "https://ad-beta.app.example",
            "https://ad.app.example"
    ));

    /**
     * Built-in ad unit ids offered by showDfpAdUnitDialog, merged with user-added ids stored under
     * dfp_ad_unit_id_set.
     */
    private static final HashSet<String> defaultDfpAdUnitIds = new HashSet<>(Arrays.asList(
            "/NETWORK_CODE/testing/in_feed_video_optional",
            "/NETWORK_CODE/testing/display_300_250",
            "/NETWORK_CODE/testing/display_300_600",
            "/NETWORK_CODE/testing/constructed_native",
            "/NETWORK_CODE/adx_native_test",
            "/NETWORK_CODE/testing/static_fsa",
            "/NETWORK_CODE/testing/static_fsa_multilink",
            "/NETWORK_CODE/testing/cinemaloop_vertical",
            "/NETWORK_CODE/testing/cinemaloop_horizontal",
            "/NETWORK_CODE/briefing/testing",
            "/6499/example/native",
            "/6499/example/native-video",
            "/6499/example/native-backfill"
    ));

    /**
     * The string form of 2, the section key that onCreate maps to the advanced preferences XML.
     */
    public final static String advancedSectionKey = Integer.toString(2);

    Activity activity;
    BaseActivity settingsActivity;
    /**
     * This object points at the same named file that onCreate gives to the preference manager, so
     * direct reads and writes here see the values that XML-declared rows persist.
     */
    SharedPreferences sharedPreferences;
    final FlipboardManager flipboardManager;
    /**
     * The watched file and its listener are kept as a pair so that a later subscription to
     * loadContentGuide, or onDestroy, can unregister the previous listener.
     */
    WatchedFile contentGuideLoader;
    WatchedFile.FileListener contentGuideListener;
    /**
     * Cached once the content guide has loaded, with the system-default edition already inserted
     * at index 0; a tap on the content guide row uses it instead of loading again.
     */
    ConfigContentGuide contentGuide;
    /**
     * Set by any push toggle tap; onDestroy writes pushSettingsMap back to the user only when this
     * is true.
     */
    boolean pushSettingsChanged;
    /**
     * Stays false while the setup methods run, so the first summaryUpdater call made by
     * bindSummaryUpdater does not reset onboarding or show a restart dialog.
     */
    boolean preferencesReady = false;
    /**
     * Holds the user's push settings, keyed by setting name and edited in place by the push rows;
     * it is only filled when the notifications section is set up.
     */
    Map<String, Boolean> pushSettingsMap;
    /**
     * True when the fragment was created with a dialog key; the single-choice dialogs then set
     * RESULT_OK and finish the activity once the user picks a value.
     */
    boolean openedFromDialogArgs = false;
    int sectionKey = -1;
    /**
     * The first summaryUpdater call for pref_font_size comes from the initial bind and sets this
     * flag; each later change restarts the activity.
     */
    boolean fontSizeChanged = false;

    /**
     * The arguments carry the section number, 0 to 8, matched in onCreate, and an optional
     * preference key whose click action runs as soon as the screen is built. A null dialog key
     * leaves the screen as it is.
     */
    public static SettingsFragment newInstance(int sectionKey, String dialogKey) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle(1);
        args.putInt("pref_section_key", sectionKey);
        args.putString("pref_dialog", dialogKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all section state
     * has to travel in the arguments set by newInstance.
     */
    public SettingsFragment() {
        this.flipboardManager = FlipboardManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        settingsActivity = (BaseActivity) activity;
        // The host must be a BaseActivity, because of the cast above; giving the same file name to
        // the preference manager makes the XML rows persist to the file read directly here.
        sharedPreferences = activity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        getPreferenceManager().setSharedPreferencesName("flipboard_settings");

        Bundle bundle = getArguments();
        // getArguments must be non-null, as newInstance ensures; getInt returns 0 when the key is
        // absent, so a missing section falls back to the general screen.
        sectionKey = bundle.getInt("pref_section_key");
        String pref_dialog = bundle.getString("pref_dialog");

        // Each case inflates one XML resource and then adjusts it. A key outside 0 to 8 inflates
        // nothing, which leaves findPreference returning null for every key.
        switch (sectionKey) {
            case 0:
                addPreferencesFromResource(Resources2.XmlRes.prefs_general);
                setupGeneralPreferences();
                setupContentPreferences();
                setupAccountPreferences();
                // The internal category stays only when bug reporting is enabled; otherwise the
                // whole category is removed from the general screen.
                if (flipboardManager.getReportBugEnabled()) {
                    hideEmptySections();
                } else {
                    PreferenceCategory debugCategory = (PreferenceCategory) findPreference("pref_cat_internal");
                    PreferenceScreen mainScreen = (PreferenceScreen) findPreference("preference_screen_general");
                    mainScreen.removePreference(debugCategory);
                }
                break;
            case 1:
                addPreferencesFromResource(Resources2.XmlRes.prefs_notifications);
                setupNotificationPreferences();
                break;
            case 2:
                addPreferencesFromResource(Resources2.XmlRes.prefs_advanced);
                setupAdvancedPreferences();
                break;
            case 3:
                addPreferencesFromResource(Resources2.XmlRes.prefs_content_cache);
                setupContentCachePreferences();
                break;
            case 4:
                addPreferencesFromResource(Resources2.XmlRes.prefs_tools);
                setupToolsPreferences();
                break;
            case 5:
                addPreferencesFromResource(Resources2.XmlRes.prefs_labs);
                bindSummaryUpdater(findPreference("pref_key_section_layout_display_style"));
                break;
            case 6:
                addPreferencesFromResource(Resources2.XmlRes.prefs_configure_logs);
                setupLogPreferences();
                break;
            case 7:
                addPreferencesFromResource(Resources2.XmlRes.prefs_experiments);
                setupExperimentPreferences();
                break;
            case 8:
                addPreferencesFromResource(Resources2.XmlRes.prefs_ads);
                setupAdsPreferences();
                break;
        }

        // Set only after all setup calls, which makes the initial summaryUpdater calls skip their
        // side effects.
        preferencesReady = true;

        // A dialog key runs that row's click path directly. For example, pref_widget_updates opens
        // the widget interval dialog, and because openedFromDialogArgs is now true the activity
        // finishes after a choice. An unknown key is ignored.
        if (pref_dialog != null) {
            openedFromDialogArgs = true;
            Preference dialogPref = findPreference(pref_dialog);
            if (dialogPref != null) {
                onPreferenceTreeClick(getPreferenceScreen(), dialogPref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The about row exists only on the general screen; its summary is rebuilt here so the
        // version and build text is current each time the screen resumes.
        Preference pref = findPreference("pref_about");
        if (pref != null) {
            updatePreferenceSummary(pref);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the content guide listener so the watched file no longer calls back into
        // this fragment, whose views and activity are gone after destroy.
        if (contentGuideLoader != null && contentGuideListener != null) {
            contentGuideLoader.removeListener(contentGuideListener);
            contentGuideLoader = null;
            contentGuideListener = null;
        }
        // Push changes are saved once, as the whole map, when the screen goes away and not on each
        // tap.
        if (pushSettingsChanged) {
            flipboardManager.getUser().setPushSettings(pushSettingsMap);
        }
    }

    private void setupGeneralPreferences() {
        final PreferenceCategory accountsCategory = (PreferenceCategory) findPreference("pref_cat_general");
        Preference aboutPreference = findPreference("pref_about");
        // The about row both shows the version text and opens AboutActivity through its intent;
        // that intent launches because onPreferenceTreeClick returns false for this key.
        updatePreferenceSummary(aboutPreference);
        aboutPreference.setIntent(new Intent(activity, AboutActivity.class));
        Preference editPreference = findPreference("pref_edit_profile");
        Preference allAccountsPreference = findPreference("pref_accounts");
        Preference signUpPreference = findPreference("pref_sign_up");
        Preference signInPreference = findPreference("pref_sign_in");
        Preference signOutPreference = findPreference("pref_sign_out");

        // Signed-out users keep only sign-up and sign-in; signed-in users keep edit profile, sign
        // out and the accounts list.
        if (flipboardManager.getUser().isFlipboardAccountAbsent()) {
            accountsCategory.removePreference(editPreference);
            accountsCategory.removePreference(signOutPreference);
            accountsCategory.removePreference(allAccountsPreference);
        } else {
            accountsCategory.removePreference(signUpPreference);
            accountsCategory.removePreference(signInPreference);
        }
    }

    private void setupContentPreferences() {
        Preference readLaterPreference = findPreference("pref_read_later");
        updatePreferenceSummary(readLaterPreference);
        readLaterPreference.setIntent(new Intent(activity, ReadLaterActivity.class));

        Preference blockedUsersPref = findPreference("pref_blocked_users");
        blockedUsersPref.setIntent(new Intent(activity, ManageBlockedUsersActivity.class));

        // This subscription has no schedulers and only fills the contentGuide cache; errors go to
        // the logging subscriber, and the summary refresh below does not wait for it.
        loadContentGuide().subscribe(new LoggingSubscriber());

        // This summary comes from the manager's current edition, not from the guide loaded above.
        refreshPreferenceSummary("pref_international_content_guides");
        // Binding runs summaryUpdater at once, which applies the font scale and sets
        // fontSizeChanged without restarting.
        bindSummaryUpdater(findPreference("pref_font_size"));
        Preference mutedSourcePreference = findPreference("pref_muted_sources");
        updatePreferenceSummary(mutedSourcePreference);
        Preference widgetUpdatePreference = findPreference("pref_widget_updates");
        updatePreferenceSummary(widgetUpdatePreference);

        updatePreferenceSummary(findPreference("pref_reduce_data"));
        updatePreferenceSummary(findPreference("pref_content_cache"));
    }

    private void setupNotificationPreferences() {
        UsageEvent notEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general);
        notEvent.set(UsageEvent.CommonEventData.type, "notification_settings").submit();

        // A user without stored push settings starts with an empty map, so every push row begins
        // unchecked.
        pushSettingsMap = flipboardManager.getUser().getPushSettings();
        if (pushSettingsMap == null) {
            pushSettingsMap = new ArrayMap<>();
        }
        // If the config has no grouped push info, both categories stay as the XML declares them
        // and no push rows are added.
        PushNotificationSettingInfo pushNotificationSettingInfo = ConfigAccessor.getConfig().getPushNotificationSettingsGrouped();

        if (pushNotificationSettingInfo != null) {
            PreferenceCategory contentCategory = (PreferenceCategory) findPreference("pref_cat_notifications_content");
            List<String> contentNotifications = pushNotificationSettingInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT");
            // Each setting name in the group becomes one checkbox row; a missing or empty group
            // removes its whole category from the screen.
            if (contentNotifications != null && !contentNotifications.isEmpty()) {
                for (String entry : contentNotifications) {
                    contentCategory.addPreference(createPushPreference(entry));
                }
            } else {
                getPreferenceScreen().removePreference(contentCategory);
            }

            PreferenceCategory socialCategory = (PreferenceCategory) findPreference("pref_cat_notifications_social");
            List<String> socialNotifications = pushNotificationSettingInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL");
            if (socialNotifications != null && !socialNotifications.isEmpty()) {
                for (String entry : socialNotifications) {
                    socialCategory.addPreference(createPushPreference(entry));
                }
            } else {
                getPreferenceScreen().removePreference(socialCategory);
            }
        }
    }

    private Preference createPushPreference(final String entry) {
        // The rows are not persistent, so their state lives only in pushSettingsMap and is saved
        // by onDestroy rather than by the preference file.
        FLCheckBoxPreference entryPreference = new FLCheckBoxPreference(activity);
        entryPreference.setPersistent(false);
        entryPreference.setKey(entry);
        entryPreference.setTitle(flipboardManager.getDynamicString(entry));
        // A key missing from the map shows as unchecked.
        entryPreference.setChecked(Util.getBoolean(pushSettingsMap, entry, false));
        entryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                // The new state is the inverse of the value in the map, which the row showed (off
                // when the key is absent).
                boolean newState = !Util.getBoolean(pushSettingsMap, checkBoxPreference.getKey(), false);
                pushSettingsMap.put(checkBoxPreference.getKey(), newState);
                pushSettingsChanged = true;
                // The event type comes from the displayed title: a title of Breaking News is
                // logged as breaking_news.
                String pref = checkBoxPreference.getTitle().toString().toLowerCase().replaceAll(" ", "_");
                // The platform toggles a checkbox before calling its click listener, so isChecked
                // here already reports the new state.
                UsageEvent usageEvent = UsageEvent.create((checkBoxPreference.isChecked() ?
                        UsageEvent.EventAction.subscribe : UsageEvent.EventAction.unsubscribe), UsageEvent.EventCategory.push_message);
                usageEvent.set(UsageEvent.CommonEventData.type, pref).submit();
                return true;
            }
        });
        return entryPreference;
    }

    private void setupAdvancedPreferences() {
        PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("pref_cat_advanced");
        Preference autoAnimateGifPreference = findPreference("animate_gifs");
        // The default follows isHighMemoryDevice; on low-memory devices the row is also removed
        // below.
        autoAnimateGifPreference.setDefaultValue(isHighMemoryDevice);
        if (!isHighMemoryDevice) {
            advancedCategory.removePreference(autoAnimateGifPreference);
        }
        Preference fullscreenPref = findPreference("fullscreen");
        // The fullscreen and autoplay rows report changes to onPreferenceChange in this class, not
        // to summaryUpdater.
        fullscreenPref.setOnPreferenceChangeListener(this);

        Preference fetchForOfflinePreference = findPreference("pref_fetch_for_offline");
        // The offline-fetch row is always removed from the advanced category, so its case in
        // onPreferenceTreeClick is not reached from this screen.
        advancedCategory.removePreference(fetchForOfflinePreference);

        findPreference("pref_key_autoplay_video_in_feeds").setOnPreferenceChangeListener(this);
    }

    private void setupContentCachePreferences() {
        // Null stats leave the XML summary in place. The method ends by casting the host to
        // SettingsActivity, so this section needs that host, and records result code RESULT_OK
        // under 2, the request code that onActivityResult answers by refreshing the
        // pref_content_cache summary.
        Preference contentCacheStatus = findPreference("pref_content_cache_status");
        Pair<String, String> cacheStats = ImageLoader.getCacheStats();
        if (cacheStats != null) {
            contentCacheStatus.setSummary(Format.format(getString(Resources2.StringRes.settings_content_cache_header_format), cacheStats.first, cacheStats.second));
        }
        bindSummaryUpdater(findPreference("cache_location"));
        bindSummaryUpdater(findPreference("cache_size"));
        ((SettingsActivity) settingsActivity).setPendingResult(2, Activity.RESULT_OK);
    }

    /**
     * Adds a preference for each account service whose settings class exists in the classpath.
     */
    private void setupAccountPreferences() {
        // Stays null until one settings class is found, and a null or empty list removes the
        // account settings category.
        List<ConfigService> serviceSettingsClasses = null;

        for (ConfigService service : flipboardManager.getConfigServicesWithAccounts()) {
            // The id's first letter is upper-cased, so an id of news yields a class name ending in
            // .settings.News. An empty id makes substring(0, 1) throw
            // StringIndexOutOfBoundsException.
            final String serviceSettingClassName =
                    Format.format("flipboard.settings.%s%s", service.id.substring(0, 1).toUpperCase(), service.id.substring(1));
            try {
                // Only whether the class loads matters; it is never instantiated here.
                Class.forName(serviceSettingClassName);
                if (serviceSettingsClasses == null) {
                    serviceSettingsClasses = new ArrayList<>();
                }
                serviceSettingsClasses.add(service);
            } catch (ClassNotFoundException ex) {
                // Skip settings classes that are not in the classpath
            }
        }

        if (serviceSettingsClasses != null && !serviceSettingsClasses.isEmpty()) {
            PreferenceCategory accountSettingsCategory = (PreferenceCategory) findPreference("pref_cat_account_settings");
            for (final ConfigService configService : serviceSettingsClasses) {
                // The service with the id checked here gets no row even when its settings class
                // exists.
                if (!"flipboard".equals(configService.id)) {
                    final Account account = flipboardManager.getUser().getAccountForService(configService.id);
                    FLPreference preference = new FLPreference(activity);
                    preference.setPersistent(false);
                    preference.setTitle(configService.getName());
                    // Both the summary here and the later openServiceSettings call read from the
                    // account, so the user needs an account for each service listed.
                    preference.setSummary(account.getScreenName());
                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            openServiceSettings(settingsActivity, configService.getName(), configService.id, account);
                            return true;
                        }
                    });
                    preference.setIcon(new UrlDrawable(configService.getIcon()));
                    accountSettingsCategory.addPreference(preference);
                }
            }
        } else {
            ((PreferenceScreen) findPreference("preference_screen_general")).removePreference(
                    findPreference("pref_cat_account_settings"));
        }
    }

    /**
     * Only runs when bug reporting is enabled; each entry is disabled with a notice when its key
     * array is empty.
     */
    private void hideEmptySections() {
        if (labPreferenceKeys.length == 0) {
            Preference labPreference = findPreference("pref_key_labs");
            labPreference.setEnabled(false);
            labPreference.setSummary("No labs available right now");
        }
        if (experimentPreferenceKeys.length == 0) {
            Preference experimentPreference = findPreference("pref_key_experiments");
            experimentPreference.setEnabled(false);
            experimentPreference.setSummary("No experiments available right now");
        }
    }

    private void setupToolsPreferences() {
        Preference preference = findPreference("server_baseurl");
        // Defaults are written only when the key is missing, so the bound summary shows a real
        // value instead of the empty string that bindSummaryUpdater falls back to.
        if (!sharedPreferences.contains("server_baseurl")) {
            sharedPreferences.edit().putString("server_baseurl", "https://prod.app.example").apply();
        }
        bindSummaryUpdater(preference);

        preference = findPreference("app_version_value");
        // Seeds the stored version with the real version string; showAppVersionDialog later
        // replaces it with an -override form.
        if (!sharedPreferences.contains("app_version_value")) {
            sharedPreferences.edit().putString("app_version_value", appVersion).apply();
        }
        bindSummaryUpdater(preference);

        preference = findPreference("flipmag_proxy_server");
        if (!sharedPreferences.contains("flipmag_proxy_server")) {
            sharedPreferences.edit().putString("flipmag_proxy_server", "https://cdn.app.example/mag-beta/mag").apply();
        }
        bindSummaryUpdater(preference);

        // These two rows get computed summaries, while the rest in this section are bound to their
        // stored values.
        updatePreferenceSummary(findPreference("locale_override"));
        bindSummaryUpdater(findPreference("pref_app_mode"));
        bindSummaryUpdater(findPreference("pref_key_flip_orientation"));
        updatePreferenceSummary(findPreference("pref_key_force_section_template"));
    }

    private void setupLogPreferences() {
        PreferenceCategory logsCategory = (PreferenceCategory) findPreference("pref_cat_key_configure_logs");
        // One checkbox per log name; the rows use default persistence, so each log name is also a
        // key in the settings file.
        for (final String logName : Log.getLogNames()) {
            final FLCheckBoxPreference logPreference = new FLCheckBoxPreference(activity);
            logPreference.setKey(logName);
            logPreference.setTitle(logName);
            // The initial state comes from the live log object, not from the stored value.
            logPreference.setChecked(Log.getLog(logName).isEnabled());
            logPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log log = Log.getLog(logName);
                    // The log's own state decides the new value and setChecked forces the box to
                    // match it, whatever toggle the checkbox made on its own.
                    boolean enabled = !log.isEnabled();
                    logPreference.setChecked(enabled);
                    log.setEnabled(enabled);
                    return true;
                }
            });
            logsCategory.addPreference(logPreference);
        }
    }

    private void setupExperimentPreferences() {
        bindSummaryUpdater(findPreference("pref_key_first_launch_experiment_override"));
    }

    private void setupAdsPreferences() {
        Preference preference = findPreference("adserver_baseurl");
        if (!sharedPreferences.contains("adserver_baseurl")) {
            // The seed value is the same one the ad server dialog's reset button writes.
            sharedPreferences.edit().putString("adserver_baseurl", SettingsFragment.getDefaultAdServerUrl()).apply();
        }
        bindSummaryUpdater(preference);

        bindSummaryUpdater(findPreference("override_enable_persistent_video_ad"));

        bindSummaryUpdater(findPreference("override_enable_dfp_persistent_video_ad"));
        bindSummaryUpdater(findPreference("override_persistent_video_ad_frequency_cap"));

        // These overrides have computed summaries that show Not overridden when the key is absent.
        refreshPreferenceSummary("ad_override");
        refreshPreferenceSummary("order_override");

        bindSummaryUpdater(findPreference("dfp_ad_unit_id_override"));
    }

    void openServiceSettings(final Activity activity, String accountName, String serviceId, Account account) {
        Intent intent = new Intent(activity, ServiceSettingsActivity.class);
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_image", account.getProfileImageUrl());
        intent.putExtra("account_username", account.getScreenName());
        intent.putExtra("account_id", serviceId);
        // The result comes back to this fragment's onActivityResult with request code 5, where
        // RESULT_OK restarts the activity.
        startActivityForResult(intent, 5);
    }

    void refreshPreferenceSummary(String key) {
        // The key must exist on the current screen, since a null preference makes
        // updatePreferenceSummary throw when it reads the key.
        updatePreferenceSummary(findPreference(key));
    }

    /**
     * Sets the summary of preferences whose summary is computed here rather than bound to a value.
     */
    private void updatePreferenceSummary(Preference preference) {
        String status = null;
        // Switching on a null key throws NullPointerException, so callers must pass a preference
        // that has a key. Keys not listed are left unchanged.
        switch (preference.getKey()) {
            case "pref_about":
                // Joins the app title, version name and build number as title version, build.
                preference.setSummary(Format.format("%s %s, %d", getString(Resources2.StringRes.flipboard_app_title),
                        FlipboardManager.getInstance().getAppVersionName(),
                        FlipboardManager.getInstance().getAppBuildNumber()));
                break;
            case "pref_read_later":
                User user = flipboardManager.getUser();
                StringBuilder sb = new StringBuilder();
                // Lists, comma-separated in registry order, the names of read-later services the
                // user has an account for; with none it shows the none string.
                for (ConfigService readLaterService : ConfigServiceRegistry.getReadLaterServices()) {
                    if (user.getAccountForService(readLaterService.id) != null) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(readLaterService.getName());
                    }
                }
                if (sb.length() == 0) {
                    sb.append(getResources().getString(Resources2.StringRes.settings_read_later_none));
                }
                preference.setSummary(sb.toString());
                break;
            case "pref_international_content_guides":
                ConfigEdition edition = flipboardManager.getCurrentEdition();
                if (edition != null) {
                    preference.setSummary(edition.displayName);
                } else {
                    preference.setSummary(getResources().getString(Resources2.StringRes.settings_content_guide_none));
                }
                break;
            case "pref_muted_sources":
                // Authors are added only when that list is present, while the domains list is read
                // whenever data exists, so it must then be non-null.
                UserState.State userState = flipboardManager.getUser().createUserState().state;
                int numMutedItems = 0;
                if (userState.data != null) {
                    if (userState.data.mutedAuthors != null) {
                        numMutedItems += userState.data.mutedAuthors.size();
                    }
                    numMutedItems += userState.data.mutedSourceDomains.size();
                }
                // One muted item uses the singular format and any larger count the plural; zero,
                // or no data, shows the none string.
                if (numMutedItems > 0) {
                    preference.setSummary(Format.format(getResources().getString(numMutedItems == 1 ? Resources2.StringRes.settings_muted_authors_singular_format : Resources2.StringRes.settings_muted_authors_plural_format), numMutedItems));
                } else {
                    preference.setSummary(getResources().getString(Resources2.StringRes.settings_muted_authors_none));
                }
                break;
            case "pref_widget_updates":
                long interval = FlipboardWidgetManager.getInstance().getUpdateInterval();
                // Thresholds: above 10 hours is daily, any positive value is hourly, and zero or
                // negative is never. A stored 43,200,000 ms (12 hours) shows daily and 3,600,000
                // ms shows hourly.
                if (interval > 10 * DateUtils.HOUR_IN_MILLIS) {
                    preference.setSummary(getResources().getString(Resources2.StringRes.widget_config_daily));
                } else if (interval > 0) {
                    preference.setSummary(getResources().getString(Resources2.StringRes.widget_config_hourly));
                } else {
                    preference.setSummary(getResources().getString(Resources2.StringRes.widget_config_never));
                }
                break;
            case "pref_reduce_data":
                String status2 = FlipboardManager.getInstance().getNetworkManager().getMobileData();
                // A mode outside the four known strings leaves status null, which clears the
                // summary.
                switch (status2) {
                    case "enabled":
                        status = getString(Resources2.StringRes.settings_mobile_data_enabled);
                        break;
                    case "ondemand_video_only":
                        status = getString(Resources2.StringRes.settings_mobile_data_not_load_video_but_load_image);
                        break;
                    case "ondemand":
                        status = getString(Resources2.StringRes.settings_mobile_data_not_load_video_and_image);
                        break;
                    case "disabled":
                        status = getString(Resources2.StringRes.settings_mobile_data_disabled);
                        break;
                }
                preference.setSummary(status);
                break;
            case "pref_content_cache":
                // With nothing stored, the defaults give the external label joined to 128MB.
                String cacheLocation = sharedPreferences.getString("cache_location", "external");
                String cacheSize = sharedPreferences.getString("cache_size", "128MB");
                String location = "external".equals(cacheLocation) ? getResources().getString(Resources2.StringRes.settings_content_cache_external) : getResources().getString(Resources2.StringRes.settings_content_cache_internal);
                preference.setSummary(location + ", " + cacheSize);
                break;
            case "locale_override":
                preference.setSummary(sharedPreferences.getString("locale_override", "System Provided"));
                break;
            case "pref_key_force_section_template":
                // Reads forcedTemplate, which showForceSectionTemplateDialog sets; a null value
                // shows Not forced.
                preference.setSummary(forcedTemplate == null ? "Not forced" : forcedTemplate.getName());
                break;
            case "ad_override":
                // Null means the key is absent; the neutral buttons of the override dialogs remove
                // it to return here.
                String currentOverride = sharedPreferences.getString("ad_override", null);
                preference.setSummary(currentOverride == null ? "Not overridden" : currentOverride);
                break;
            case "order_override":
                String orderOverride = sharedPreferences.getString("order_override", null);
                preference.setSummary(orderOverride == null ? "Not overridden" : orderOverride);
                break;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys that return true are handled fully here. Those that break, or are not listed, reach
        // return false, which lets the platform go on and start any intent set on the row, such as
        // the about, read later and blocked users rows.
        switch (preference.getKey()) {
            case "pref_help":
                HelpshiftHelper.showHelpshiftFaq(settingsActivity);
                return true;
            case "pref_authorize_web_login":
                NavigationHelper.openWebLogin(settingsActivity, (Uri) null, "settings");
                return true;
            case "pref_edit_profile":
                startActivity(new Intent(activity, UpdateAccountActivity.class));
                return true;
            case "pref_accounts":
                startActivity(GenericFragmentActivity.createIntent(activity, getString(Resources2.StringRes.your_accounts),
                        2, "settings"));
                return true;
            case "pref_sign_in":
                // The two login paths differ only in the second argument; both report back through
                // accountLoginCallback.
                AccountLoginActivity.launchForResult(settingsActivity, true, false, "settings", 6, false, accountLoginCallback);
                return true;
            case "pref_sign_up":
                AccountLoginActivity.launchForResult(settingsActivity, false, false, "settings", 6, false, accountLoginCallback);
                return true;
            case "pref_sign_out":
                // Signing out happens only after the positive button is pressed; cancel just
                // closes the dialog.
                new FLAlertDialog.AlertDialogBuilder(activity)
                        .setTitle(Format.format(getString(Resources2.StringRes.confirm_sign_out_title_format), "Newsdeck"))
                        .setPositiveButton(Resources2.StringRes.sign_out, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                flipboardManager.logout(settingsActivity);
                            }
                        })
                        .setNegativeButton(Resources2.StringRes.cancel_button, null)
                        .setMessage(Resources2.StringRes.confirm_sign_out_msg_flipboard)
                        .show();
                return true;
            case "pref_international_content_guides":
                // Uses the cached guide when present; otherwise it loads on the io scheduler and
                // shows the dialog on the main thread once the data arrives. A load error only
                // reaches the logging subscriber and no dialog opens.
                if (contentGuide != null) {
                    showContentGuideDialog(contentGuide.editions);
                } else {
                    loadContentGuide().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<ConfigContentGuide>() {
                        @Override
                        public void onNext(ConfigContentGuide configContentGuide) {
                            showContentGuideDialog(configContentGuide.editions);
                        }
                    });
                }
                return true;
            case "pref_notification_settings":
                NavigationHelper.openSettings(activity, 1);
                return true;
            case "pref_muted_sources":
                startActivityForResult(new Intent(activity, MuteActivity.class), 4);
                return true;
            case "pref_advanced":
                NavigationHelper.openSettings(activity, 2);
                return true;
            case "pref_content_cache":
                NavigationHelper.openSettings(activity, 3);
                return true;
            case "pref_content_cache_clear":
                new FLAlertDialog.AlertDialogBuilder(activity)
                        .setTitle(Resources2.StringRes.settings_content_cache)
                        .setMessage(Resources2.StringRes.settings_content_cache_confirm)
                        .setNegativeButton(Resources2.StringRes.cancel_button, null)
                        .setPositiveButton(Resources2.StringRes.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShareHelper.clearWebSession();
                                showRestartDialog();
                            }
                        })
                        .show();
                return true;
            case "pref_widget_updates":
                showWidgetUpdateDialog();
                // These cases break rather than return, so they end at return false below.
                break;
            case "pref_reduce_data":
                showMobileDataDialog();
                break;
            case "pref_fetch_for_offline":
                new SectionSync(settingsActivity, flipboardManager.getUser().sections).start();
                break;
            case "pref_tools":
                NavigationHelper.openSettings(activity, 4);
                break;
            case "pref_key_labs":
                NavigationHelper.openSettings(activity, 5);
                break;
            case "pref_key_experiments":
                NavigationHelper.openSettings(activity, 7);
                break;
            case "pref_key_ads":
                NavigationHelper.openSettings(activity, 8);
                break;
            case "pref_key_requests_log":
                startActivity(GenericFragmentActivity.createIntent(activity,
                        "Request Log", 3,
                        "settings"));
                break;
            case "pref_key_configure_logs":
                NavigationHelper.openSettings(activity, 6);
                break;
            case "pref_key_changelog":
                // Loads a bundled HTML asset into a WebView and shows it inside a dialog with a
                // single Done button.
                WebView webView = new WebView(settingsActivity);
                webView.loadUrl("file:///android_asset/changelog.html");
                new FLAlertDialog.AlertDialogBuilder(settingsActivity)
                        .setTitle("Changelog")
                        .setCustomView(webView)
                        .setPositiveButton("Done", null)
                        .show();
                break;
            case "server_baseurl":
                showServerUrlDialog();
                break;
            case "app_version_value":
                showAppVersionDialog();
                break;
            case "flipmag_proxy_server":
                showFlipmagProxyDialog();
                break;
            case "adserver_baseurl":
                showAdServerDialog();
                break;
            case "ad_override":
                showAdOverrideDialog();
                break;
            case "order_override":
                showOrderOverrideDialog();
                break;
            case "dfp_ad_unit_id_override":
                showDfpAdUnitDialog();
                break;
            case "locale_override":
                showLocaleDialog();
                break;
            case "pref_key_crash":
                // Throws on purpose on this tap, ending the app through the normal crash path.
                throw new RuntimeException("Test crash");
            case "pref_key_update_prompt":
                AlertDialogs.INSTANCE.showUpdateAlert(settingsActivity);
                break;
            case "pref_key_rate_me":
                // Sets the pending flag and shows a toast whose text comes from the
                // show_rate_me_message string.
                CrashFlusher.setPendingFlag(true);
                settingsActivity.getToast().showWithIcon(0, getResources().getString(Resources2.StringRes.show_rate_me_message));
                break;
            case "pref_key_force_section_template":
                showForceSectionTemplateDialog();
                break;
            case "pref_key_wipe_40_onboarding_state":
                OnboardingPrefs.clearOnboardingState();
                break;
            case "pref_key_enable_rainbow_underline_in_home":
                showRestartDialog();
                break;
            case "pref_key_enable_dfp_debug_menu_in_toolbar":
                showRestartDialog();
                break;
            case "pref_key_scrolling_home_carousel":
                showRestartDialog();
                break;
        }
        // Returning false lets the framework continue its own click handling for this row.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String title;
        // Returning true lets the new value be saved; keys not handled here return false, which
        // keeps the old value.
        switch (preference.getKey()) {
            case "fullscreen":
                // The window flag is applied at once, so the settings screen itself goes in or out
                // of fullscreen.
                if ((boolean) newValue) {
                    settingsActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    settingsActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                return true;
            case "pref_key_autoplay_video_in_feeds":
                // Only logs a usage event whose type is the always or never label; the value
                // itself is saved by the framework because the method returns true.
                final boolean autoplayVideoInFeedsDefault = (boolean) newValue;
                if (autoplayVideoInFeedsDefault) {
                    title = getResources().getString(Resources2.StringRes.autoplay_video_always);
                } else {
                    title = getResources().getString(Resources2.StringRes.autoplay_video_never);
                }
                UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, title);
                usageEvent.submit();
                return true;

        }
        return false;
    }
    /**
     * Updates the summary automatically when the value is changed.
     */
    final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Called both by the framework on user changes and directly by this class with stored
            // or dialog values; a null value throws on toString.
            String prefValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference lp = (ListPreference) preference;
                // A list row shows the entry label for its value: a stored value found at index 1
                // shows entries[1], while an unknown value or the empty default gives index -1 and
                // clears the summary.
                int ix = lp.findIndexOfValue(prefValue);
                preference.setSummary(ix >= 0 ? lp.getEntries()[ix] : null);
            } else {
                preference.setSummary(prefValue);
            }
            switch (preference.getKey()) {
                case "pref_key_first_launch_experiment_override":
                    // Changing the first-launch override resets onboarding, terms acceptance,
                    // first-launch state and user state, then asks for a restart so the app starts
                    // over.
                    if (preferencesReady) {
                        // Reset onboarding whenever we change this value.
                        OnboardingPrefs.clearOnboardingState();
                        TermsOfUse.INSTANCE.setHasAcceptedTermsOfUse(false);
                        FlipboardManager.getInstance().markFirstLaunch();
                        FlipboardManager.getInstance().resetUserState();
                        showRestartDialog();
                    }
                    break;
                case "pref_app_mode":
                    if (preferencesReady) {
                        showRestartDialog();
                    }
                    break;
                case "pref_font_size":
                    FlipboardManager.getInstance().applyFontScale();
                    // The font scale is applied on every call, including the first, but only later
                    // changes restart the activity.
                    if (fontSizeChanged) {
                        // Font size changes after the initial bind restart the activity
                        settingsActivity.restart();
                    }
                    fontSizeChanged = true;
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * The preference must store a string, since getString throws ClassCastException for another
     * stored type; a missing key binds as the empty string.
     */
    private void bindSummaryUpdater(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        summaryUpdater.onPreferenceChange(preference, sharedPreferences.getString(preference.getKey(), ""));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code 5 check comes first; otherwise result code 10 refreshes read later
        // whatever the request, and only then are request codes 2 and 4 checked.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                settingsActivity.restart();
            }
        } else if (resultCode == 10) {
            refreshPreferenceSummary("pref_read_later");
        } else if (requestCode == 2) {
            refreshPreferenceSummary("pref_content_cache");
        } else if (requestCode == 4) {
            refreshPreferenceSummary("pref_muted_sources");
        }
    }

    void showContentGuideDialog(final List<ConfigEdition> editions) {
        // Builds one label per edition, using an empty label for a missing name, and checks the
        // edition marked current; if none is marked, index 0, the inserted system default, is
        // checked.
        int count = editions.size();
        int index = 0;
        int defaultIndex = 0;
        CharSequence[] items = new CharSequence[count];
        for (ConfigEdition e : editions) {
            items[index] = e.displayName != null ? e.displayName : "";
            if (e.currentEdition) {
                defaultIndex = index;
            }
            index++;
        }
        // The edition checked when the dialog opened; its flag is cleared when any row is picked,
        // even the same one.
        final ConfigEdition currentEdition = editions.get(defaultIndex);
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.settings_content_guide_title)
                .setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigEdition selectedEdition = editions.get(which);
                        // Exactly one edition is marked current before the list is handed to the
                        // manager.
                        currentEdition.currentEdition = false;
                        selectedEdition.currentEdition = true;
                        // Resets the host's loading state before the locale changes.
                        settingsActivity.getLoadingState().reset();
                        flipboardManager.setContentGuideLocale(selectedEdition.language, selectedEdition.locale);
                        flipboardManager.updateCurrentEdition(editions);
                        refreshPreferenceSummary("pref_international_content_guides");
                        // When opened from a dialog key, the activity closes with RESULT_OK once
                        // the new guide is set.
                        if (openedFromDialogArgs) {
                            settingsActivity.setResult(Activity.RESULT_OK);
                            settingsActivity.finish();
                        }
                    }
                })
                .show();
    }

    private Observable<ConfigContentGuide> loadContentGuide() {
        // Nothing runs until subscription, and each subscriber registers a new watched-file
        // listener.
        return Observable.create(new Action1<Emitter<ConfigContentGuide>>() {
            @Override
            public void call(final Emitter<ConfigContentGuide> emitter) {
                // Unregisters the listener from an earlier subscription so at most one listener is
                // attached through this fragment.
                if (contentGuideLoader != null) {
                    contentGuideLoader.removeListener(contentGuideListener);
                }
                contentGuideListener = new WatchedFile.FileListener() {
                    public void onData(String path, byte[] bytes, boolean isNewVersion) {
                        // A null parse or missing editions list fails the stream with an
                        // IOException and leaves contentGuide unchanged.
                        ConfigContentGuide contentGuideFromServer = Json.fromBytes(bytes, ConfigContentGuide.class);
                        if (contentGuideFromServer != null && contentGuideFromServer.editions != null) {
                            // The manager sees the server list before the system-default entry is
                            // added.
                            flipboardManager.updateCurrentEdition(contentGuideFromServer.editions);
                            ConfigEdition systemDefaultContentGuide = new ConfigEdition();
                            systemDefaultContentGuide.displayName = getString(Resources2.StringRes.settings_content_guide_system_default);
                            systemDefaultContentGuide.language = "language_system";
                            systemDefaultContentGuide.locale = "locale_system";
                            // Puts the system-default choice first, which is why
                            // showContentGuideDialog defaults to index 0 when no edition is marked
                            // current.
                            contentGuideFromServer.editions.add(0, systemDefaultContentGuide);
                            contentGuide = contentGuideFromServer;
                            emitter.onNext(contentGuideFromServer);
                            emitter.onCompleted();
                        } else {
                            emitter.onError(new IOException("Couldn't fetch content guide (empty json or parsing error)"));
                        }
                    }

                    // Load failures and maintenance both end the stream with an IOException;
                    // maintenance also shows a warning toast over the host activity.
                    public void onError(String url) {
                        BaseActivity.activityLog.warn("fail loading sections.json, failure: %s", url);
                        emitter.onError(new IOException("Couldn't fetch content guide"));
                    }

                    public void onMaintenance(String url) {
                        BaseActivity.activityLog.warn("fail loading sections.json, maintenance: %s", url);
                        ProgressToast.showWarning(settingsActivity, settingsActivity.getString(Resources2.StringRes.under_construction_msg));
                        emitter.onError(new IOException("Couldn't fetch content guide (server maintenance)"));
                    }
                };
                // Registration is what starts delivery; onData, onError or onMaintenance later
                // calls the emitter.
                contentGuideLoader = flipboardManager.addWatchedFile("contentGuide.json", contentGuideListener);
            }
        }, Emitter.BackpressureMode.NONE);
    }

    private void showWidgetUpdateDialog() {
        final FlipboardWidgetManager widgetManager = FlipboardWidgetManager.getInstance();
        long currentIntervalMillis = widgetManager.getUpdateInterval();
        final SharedPreferences prefs = FlipboardWidgetManager.getPreferences(activity);
        // An interval of -1 writes 0 under widget_updates before the dialog opens.
        if (currentIntervalMillis == -1) {
            prefs.edit().putInt("widget_updates", 0).apply();
        }
        // Maps the interval to a row: 0 or less gives 0, a positive value under 2 hours gives 1,
        // and anything longer gives 2. For example, 3,600,000 ms selects 1 and 43,200,000 ms
        // selects 2.
        int currentInterval = currentIntervalMillis > 0 ? (currentIntervalMillis > 0 && currentIntervalMillis < 2 * DateUtils.HOUR_IN_MILLIS ? 1 : 2) : 0;
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.widget_config_title)
                .setSingleChoiceItems(Resources2.ArrayRes.pref_widget_updates, currentInterval, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int millis = 0;
                        // Row 1 is 3,600,000 ms (1 hour), row 2 is 43,200,000 ms (12 hours), and
                        // row 0 or any other row stores 0.
                        switch (which) {
                            case 1:
                                millis = 3600000;
                                break;
                            case 2:
                                millis = 43200000;
                                break;
                        }
                        prefs.edit().putInt("widget_updates", millis).apply();
                        // Updates are scheduled only for a positive interval; storing 0 schedules
                        // nothing here.
                        if (millis > 0) {
                            widgetManager.scheduleUpdates(millis);
                        }
                        refreshPreferenceSummary("pref_widget_updates");
                        if (openedFromDialogArgs) {
                            settingsActivity.setResult(Activity.RESULT_OK);
                            settingsActivity.finish();
                        }
                    }
                })
                .show();
    }

    private void showMobileDataDialog() {
        // The labels come from the data usage array, whose order must match the mode indexes used
        // below.
        String[] dataUsageSetting = getResources().getStringArray(Resources2.ArrayRes.pref_data_usage);
        String setting0 = FlipboardManager.getInstance().getNetworkManager().getMobileData();
        // A mode outside the four strings leaves -1, so the dialog opens with no row checked.
        int setting = -1;
        switch (setting0) {
            case "enabled":
                setting = 0;
                break;
            case "ondemand_video_only":
                setting = 1;
                break;
            case "ondemand":
                setting = 2;
                break;
            case "disabled":
                setting = 3;
                break;
        }
        // A tap saves the mode at once and refreshes the summary; there is no confirm button.
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.settings_mobile_data)
                .setSingleChoiceItems(dataUsageSetting, setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                FlipboardManager.getInstance().getNetworkManager().setMobileData("enabled");
                                break;
                            case 1:
                                FlipboardManager.getInstance().getNetworkManager().setMobileData("ondemand_video_only");
                                break;
                            case 2:
                                FlipboardManager.getInstance().getNetworkManager().setMobileData("ondemand");
                                break;
                            case 3:
                                FlipboardManager.getInstance().getNetworkManager().setMobileData("disabled");
                                break;
                        }
                        refreshPreferenceSummary("pref_reduce_data");
                        if (openedFromDialogArgs) {
                            settingsActivity.setResult(Activity.RESULT_OK);
                            settingsActivity.finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Pref server_baseurl designates which server to talk to. This can differ from the
     * server we talk to for ads etc.
     */
    void showServerUrlDialog() {
        // The stored set is mutated in place here: the built-in URLs are added to it, and when
        // Done changes the URL the whole merged set is written back.
        final HashSet<String> serverUrls = (HashSet<String>) sharedPreferences.getStringSet("server_base_urls", new HashSet<String>());
        serverUrls.addAll(defaultServerUrls);
        final String defaultUrl = "https://prod.app.example";
        final String currentUrl = sharedPreferences.getString("server_baseurl", defaultUrl);
        // The array is one longer than the set, and that last slot gets the custom label. For
        // example, five built-in URLs plus one added give six entries and seven rows.
        String[] urls = serverUrls.toArray(new String[serverUrls.size() + 1]);
        urls[urls.length - 1] = getString(Resources2.StringRes.custom);
        // Sorting sets the row order, so row indexes in the listeners refer to the sorted array.
        Arrays.sort(urls);
        // A current URL not in the list gives -1, so no row starts checked.
        int index = Arrays.asList(urls).indexOf(currentUrl);
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_server_host)
                .setSingleChoiceItems(urls, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the first row of the sorted list closes this dialog and opens
                        // the add-url dialog; other taps only move the check until Done is
                        // pressed.
                        if (which == 0) {
                            dialog.dismiss();
                            showAddServerUrlDialog();
                        }
                    }
                })
                .setPositiveButton(Resources2.StringRes.done_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedIndex = ((FLAlertDialog) dialog).getSelectedIndex();
                        // A negative selection, such as when nothing was picked, closes without
                        // saving.
                        if (selectedIndex < 0) {
                            return;
                        }
                        String selectedUrl = urls[selectedIndex];
                        // Choosing the current URL again writes nothing and asks for no restart.
                        if (!selectedUrl.equals(currentUrl)) {
                            sharedPreferences.edit()
                                    .putString("server_baseurl", selectedUrl)
                                    .putStringSet("server_base_urls", serverUrls) // save any additions to the master list
                                    .putInt("server_base_urls_size", serverUrls.size())
                                    .apply();
                            summaryUpdater.onPreferenceChange(findPreference("server_baseurl"), selectedUrl);
                            showRestartDialog();
                        }
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.reset_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reset writes the default URL and an empty custom list with size 0, then
                        // updates the summary and asks for a restart.
                        sharedPreferences.edit()
                                .putString("server_baseurl", defaultUrl)
                                .putStringSet("server_base_urls", new HashSet<String>())
                                .putInt("server_base_urls_size", 0)
                                .apply();
                        summaryUpdater.onPreferenceChange(findPreference("server_baseurl"), defaultUrl);
                        showRestartDialog();
                    }
                })
                .setButtonColorRes(DialogInterface.BUTTON_NEUTRAL, Resources2.ColorRes.brand_red)
                .show();
    }

    void showAddServerUrlDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.enter_url);
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setText("https://.app.example");
        editText.setSelection(8);
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.settings_server_baseurl_title)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.add_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final HashSet<String> serverUrls = (HashSet<String>) sharedPreferences.getStringSet("server_base_urls", new HashSet<String>());
                        // Spaces are stripped from the entry. A set holds duplicates once, so
                        // re-adding a URL does not grow the list, and the stored size follows the
                        // set.
                        serverUrls.add(editText.getText().toString().trim().replace(" ", ""));
                        sharedPreferences.edit()
                                .remove("server_base_urls")
                                .putStringSet("server_base_urls", serverUrls)
                                .putInt("server_base_urls_size", serverUrls.size()).apply();
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs after Add or Cancel alike and reopens the server list, which then reads
                    // the updated stored set.
                    public void onDismiss(DialogInterface dialog) {
                        showServerUrlDialog();
                    }
                })
                .show();
    }

    private void showAppVersionDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.enter_app_version);
        editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // Only digits and dots can be typed, which matches the numeric group of versionPattern.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        String versionName = "";
        String currentValue = sharedPreferences.getString("app_version_value", appVersion);
        // The field shows only the numeric part: a stored 4.2.1-override-beta shows 4.2.1 and
        // keeps -beta. A value that does not match leaves the field empty and the suffix empty.
        Matcher m = versionPattern.matcher(currentValue);
        if (m.matches()) {
            currentValue = m.group(1);
            versionName = m.group(3) != null ? m.group(3) : "";
            editText.setText(currentValue);
            editText.setSelection(currentValue.length());
        }
        final String finalVersionName = versionName;
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_app_version_value)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.done_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString().trim().replace(" ", "");
                        // Typing the build's own number restores the real version string; any
                        // other number stores it with -override and the kept suffix, such as
                        // 4.3-override-beta.
                        if (versionNumber.equals(text)) {
                            setAppVersionOverride(appVersion);
                        } else {
                            setAppVersionOverride(text + "-override" + finalVersionName);
                        }
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The default button restores the real version string whatever was typed.
                        setAppVersionOverride(appVersion);
                    }
                })
                .setButtonColorRes(DialogInterface.BUTTON_NEUTRAL, Resources2.ColorRes.brand_red)
                .show();
    }
    void setAppVersionOverride(String text) {
        // The value is written directly and not through the preference, so the summary is
        // refreshed by hand before the restart prompt.
        sharedPreferences.edit().putString("app_version_value", text).apply();
        summaryUpdater.onPreferenceChange(findPreference("app_version_value"), text);
        showRestartDialog();
    }

    private void showFlipmagProxyDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.enter_url);
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Prefills with the stored proxy value, or the built-in default when none is stored.
        editText.setText(sharedPreferences.getString("flipmag_proxy_server", "https://cdn.app.example/mag-beta/mag"));
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_flipmag_proxy_host)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.done_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces are removed and the text saved as is; an empty field stores an
                        // empty string. No restart is offered.
                        String text = editText.getText().toString().trim().replace(" ", "");
                        sharedPreferences.edit().putString("flipmag_proxy_server", text).apply();
                        summaryUpdater.onPreferenceChange(findPreference("flipmag_proxy_server"), text);
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The default button writes the built-in address and shows it as the
                        // summary.
                        sharedPreferences.edit().putString("flipmag_proxy_server", "https://cdn.app.example/mag-beta/mag").apply();
                        summaryUpdater.onPreferenceChange(findPreference("flipmag_proxy_server"), "https://cdn.app.example/mag-beta/mag");
                    }
                })
                .setButtonColorRes(DialogInterface.BUTTON_NEUTRAL, Resources2.ColorRes.brand_red)
                .show();
    }

    void showAdServerDialog() {
        // Follows the same merge, sort and save steps as showServerUrlDialog, but with the ad
        // server keys and built-in list.
        final HashSet<String> serverUrls = (HashSet<String>) sharedPreferences.getStringSet("ad_server_base_urls", new HashSet<String>());
        serverUrls.addAll(defaultAdServerUrls);
        final String defaultUrl = SettingsFragment.getDefaultAdServerUrl();
        final String currentUrl = sharedPreferences.getString("adserver_baseurl", defaultUrl);
        // One extra slot at the end gets the custom label before sorting.
        final String[] urls = serverUrls.toArray(new String[serverUrls.size() + 1]);
        urls[urls.length - 1] = getString(Resources2.StringRes.custom);
        Arrays.sort(urls);
        int index = Arrays.asList(urls).indexOf(currentUrl);
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_ad_server)
                .setSingleChoiceItems(urls, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 of the sorted list opens the add dialog, as in the API server
                        // picker.
                        if (which == 0) {
                            dialog.dismiss();
                            showAddAdServerDialog();
                        }
                    }
                })
                .setPositiveButton(Resources2.StringRes.done_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final int selectedIndex = ((FLAlertDialog) dialog).getSelectedIndex();
                        if (selectedIndex < 0) {
                            return;
                        }
                        final String selectedUrl = urls[selectedIndex];
                        // Only a changed choice saves the URL and the merged list and asks for a
                        // restart.
                        if (!selectedUrl.equals(currentUrl)) {
                            sharedPreferences.edit()
                                    .putString("adserver_baseurl", selectedUrl)
                                    .putStringSet("ad_server_base_urls", serverUrls) // save any additions to the master list
                                    .putInt("ad_server_base_urls_size", serverUrls.size())
                                    .apply();
                            summaryUpdater.onPreferenceChange(findPreference("adserver_baseurl"), selectedUrl);
                            showRestartDialog();
                        }
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.reset_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reset writes the default ad URL and clears the user-added ad servers.
                        sharedPreferences.edit()
                                .putString("adserver_baseurl", defaultUrl)
                                .putStringSet("ad_server_base_urls", new HashSet<String>())
                                .putInt("ad_server_base_urls_size", 0)
                                .apply();
                        summaryUpdater.onPreferenceChange(findPreference("adserver_baseurl"), defaultUrl);
                        showRestartDialog();
                    }
                })
                .setButtonColorRes(DialogInterface.BUTTON_NEUTRAL, Resources2.ColorRes.brand_red)
                .show();
    }

    void showAddAdServerDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.enter_url);
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setText("http://.app.example");
        editText.setSelection(7);
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.settings_server_baseurl_title)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.add_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final HashSet<String> serverUrls = (HashSet<String>) sharedPreferences.getStringSet("ad_server_base_urls", new HashSet<String>());
                        serverUrls.add(editText.getText().toString().trim().replace(" ", ""));
                        sharedPreferences.edit()
                                .remove("ad_server_base_urls")
                                .putStringSet("ad_server_base_urls", serverUrls)
                                .putInt("ad_server_base_urls_size", serverUrls.size()).apply();
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Reopens the ad server list after Add or Cancel so a new entry shows.
                    public void onDismiss(DialogInterface dialog) {
                        showAdServerDialog();
                    }
                })
                .show();
    }

    private void showAdOverrideDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.internal_ad_override);
        // The keyboard is numeric, but any text the field holds is saved as a string.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(sharedPreferences.getString("ad_override", null));

        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.internal_ad_override)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.confirm_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field saves an empty string, which the summary then shows as is
                        // instead of Not overridden.
                        sharedPreferences.edit().putString("ad_override", String.valueOf(editText.getText())).apply();
                        refreshPreferenceSummary("ad_override");
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the key, not storing an empty value, is what brings back the
                        // Not overridden summary.
                        sharedPreferences.edit().remove("ad_override").apply();
                        refreshPreferenceSummary("ad_override");
                    }
                })
                .show();
    }

    private void showOrderOverrideDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.internal_order_override);
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(sharedPreferences.getString("order_override", null));

        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.internal_order_override)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.confirm_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Same save rule as the ad override: whatever the field holds is stored as
                        // a string.
                        sharedPreferences.edit().putString("order_override", String.valueOf(editText.getText())).apply();
                        refreshPreferenceSummary("order_override");
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the key restores the Not overridden summary.
                        sharedPreferences.edit().remove("order_override").apply();
                        refreshPreferenceSummary("order_override");
                    }
                })
                .show();
    }

    void showDfpAdUnitDialog() {
        final HashSet<String> dfpAdUnitIdSet = (HashSet<String>) sharedPreferences.getStringSet("dfp_ad_unit_id_set", new HashSet<String>());
        dfpAdUnitIdSet.addAll(defaultDfpAdUnitIds);
        // Two extra slots follow the ids: the no-override choice second from last and the custom
        // label last. The ids keep the set's iteration order and are not sorted.
        final String[] dfpAdUnitIds = dfpAdUnitIdSet.toArray(new String[dfpAdUnitIdSet.size() + 2]);
        final int indexOfNoOverrideOption = dfpAdUnitIds.length - 2;
        dfpAdUnitIds[indexOfNoOverrideOption] = "(No Override)";
        final int indexOfCustomOption = dfpAdUnitIds.length - 1;
        dfpAdUnitIds[indexOfCustomOption] = getString(Resources2.StringRes.custom);

        final String currentUnitId = sharedPreferences.getString("dfp_ad_unit_id_override", null);
        // With no stored override, currentUnitId is null, indexOf gives -1, and no row starts
        // checked.
        final int index = Arrays.asList(dfpAdUnitIds).indexOf(currentUnitId);
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_ad_unit_id_override)
                .setSingleChoiceItems(dfpAdUnitIds, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the last row opens the add dialog; other taps wait for Done.
                        if (which == indexOfCustomOption) {
                            dialog.dismiss();
                            showAddDfpAdUnitDialog();
                        }
                    }
                })
                .setPositiveButton(Resources2.StringRes.done_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final int selectedIndex = ((FLAlertDialog) dialog).getSelectedIndex();
                        if (selectedIndex < 0) {
                            return;
                        }
                        String selectedUnitId = dfpAdUnitIds[selectedIndex];
                        if (!selectedUnitId.equals(currentUnitId)) {
                            // Picking No Override stores null, which removes the key, and passes
                            // an empty string to summaryUpdater so the summary clears.
                            if (selectedIndex == indexOfNoOverrideOption) {
                                selectedUnitId = "";
                                sharedPreferences.edit().putString("dfp_ad_unit_id_override", null).apply();
                            } else {
                                sharedPreferences.edit().putString("dfp_ad_unit_id_override", selectedUnitId).apply();
                            }
                            summaryUpdater.onPreferenceChange(findPreference("dfp_ad_unit_id_override"), selectedUnitId);
                        }
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setNeutralButton(Resources2.StringRes.reset_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reset removes the override, empties the user-added id set with size 0,
                        // and clears the summary; no restart is offered.
                        sharedPreferences.edit()
                                .putString("dfp_ad_unit_id_override", null)
                                .putStringSet("dfp_ad_unit_id_set", new HashSet<String>())
                                .putInt("dfp_ad_unit_id_set_size", 0)
                                .apply();
                        summaryUpdater.onPreferenceChange(findPreference("dfp_ad_unit_id_override"), "");
                    }
                })
                .setButtonColorRes(DialogInterface.BUTTON_NEUTRAL, Resources2.ColorRes.brand_red)
                .show();
    }

    void showAddDfpAdUnitDialog() {
        View view = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
        final FLEditText editText = (FLEditText) view.findViewById(Resources2.Id.edit_text);
        editText.setHint(Resources2.StringRes.enter_dfp_unit_id);
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final String prefix = "/NETWORK_CODE/";
        // Prefills the shared prefix and puts the cursor at its end so only the unit path needs
        // typing.
        editText.setText(prefix);
        editText.setSelection(editText.getText().length());
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.enter_dfp_unit_id)
                .setCustomView(view)
                .setPositiveButton(Resources2.StringRes.add_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final HashSet<String> dfpAdUnitIdSet = (HashSet<String>) sharedPreferences.getStringSet("dfp_ad_unit_id_set", new HashSet<String>());
                        // Spaces are stripped and the id added to the stored set, and the set's
                        // size is saved with it.
                        dfpAdUnitIdSet.add(editText.getText().toString().trim().replace(" ", ""));
                        sharedPreferences.edit()
                                .remove("dfp_ad_unit_id_set")
                                .putStringSet("dfp_ad_unit_id_set", dfpAdUnitIdSet)
                                .putInt("dfp_ad_unit_id_set_size", dfpAdUnitIdSet.size()).apply();
                    }
                })
                .setNegativeButton(Resources2.StringRes.cancel_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Reopens the ad unit list after Add or Cancel.
                    public void onDismiss(DialogInterface dialog) {
                        showDfpAdUnitDialog();
                    }
                })
                .show();
    }

    /**
     * showLocaleDialog matches the first and last entries by their exact text: the first clears
     * the override and the last opens free text entry.
     */
    private static final String localeOptions[] =
            {
                    "System Provided",
                    "en_US",
                    "en_UK",
                    "en_AU",
                    "en_CA",
                    "fr_FR",
                    "de_DE",
                    "es_ES",
                    "it_IT",
                    "nl_NL",
                    "ja_JP",
                    "zh_CN",
                    "zh_TW",
                    "zh_HK",
                    "ko_KR",
                    "pt_BR",
                    "pt_PT",
                    "Custom...",
            };

    void showLocaleDialog() {
        final String currentLocale = sharedPreferences.getString("locale_override", null);

        int index = 0;
        // The scan starts at 1, so index stays 0 when nothing matches, which is also the
        // system-provided row.
        for (int i = 1; i < localeOptions.length; i++) {
            if (localeOptions[i].equals(currentLocale)) {
                index = i;
            }
        }
        String[] options = localeOptions;
        // A stored locale not in the list is put in front as a new row 0, so it shows as checked
        // and every built-in row moves down by one.
        if (index == 0 && currentLocale != null && !currentLocale.equals(options[0])) {
            options = new String[localeOptions.length + 1];
            options[0] = currentLocale;
            System.arraycopy(localeOptions, 0, options, 1, localeOptions.length);
        }

        final String[] finalOptions = options;
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_locale_override)
                .setSingleChoiceItems(options, index, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads from finalOptions so the index lines up with the prepended list.
                        final String value = finalOptions[which];
                        if ("Custom...".equals(value)) {
                            dialog.dismiss();
                            View customPanel = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
                            final FLEditText editText = (FLEditText) customPanel.findViewById(Resources2.Id.edit_text);
                            editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            editText.setHint("en_US");
                            editText.setText(currentLocale);
                            new FLAlertDialog.AlertDialogBuilder(activity)
                                    .setTitle("Enter a locale:")
                                    .setCustomView(customPanel)
                                    .setPositiveButton(Resources2.StringRes.ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String locale = editText.getText().toString().trim().replace(" ", "");
                                            // An empty entry removes the override, the same as
                                            // choosing the system-provided row.
                                            if (locale.isEmpty()) {
                                                sharedPreferences.edit().remove("locale_override").apply();
                                            } else {
                                                String[] terms = locale.split("_");
                                                // A single language code is widened to a pair: fr
                                                // becomes fr_FR. Entries with an underscore, such as
                                                // pt_BR, are stored unchanged.
                                                if (terms.length == 1) {
                                                    locale = terms[0];
                                                    locale = locale + "_" + locale.toUpperCase();
                                                }
                                                sharedPreferences.edit().putString("locale_override", locale).apply();
                                            }
                                            // The restart prompt appears whether the override was
                                            // set or removed.
                                            editText.setText(locale);
                                            refreshPreferenceSummary("locale_override");
                                            showRestartDialog();
                                        }
                                    })
                                    .setNegativeButton(Resources2.StringRes.cancel_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showLocaleDialog();
                                        }
                                    })
                                    .show();
                        } else {
                            // The system-provided row removes the key, so the summary falls back
                            // to its System Provided default.
                            if ("System Provided".equals(value)) {
                                sharedPreferences.edit().remove("locale_override").apply();
                            } else {
                                sharedPreferences.edit().putString("locale_override", value).apply();
                            }
                            refreshPreferenceSummary("locale_override");
                            showRestartDialog();
                        }
                    }
                })
                .show();
    }

    private void showForceSectionTemplateDialog() {
        // One extra slot holds Not forced at index 0, so template i appears at row i + 1.
        String[] options = new String[FlipboardManager.getInstance().getAvailableTemplates().size() + 1];
        int ix = 0;
        options[ix++] = "Not forced";
        for (SectionPageTemplate template : FlipboardManager.getInstance().getAvailableTemplates()) {
            options[ix++] = template.getName();
        }
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setTitle(Resources2.StringRes.pref_force_section_template)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            forcedTemplate = null;
                        } else {
                            // Subtracting 1 undoes the Not forced offset; the template list must
                            // not change while the dialog is open.
                            forcedTemplate = FlipboardManager.getInstance().getAvailableTemplates().get(which - 1);
                        }
                        refreshPreferenceSummary("pref_key_force_section_template");
                    }
                })
                .show();
    }

    void showRestartDialog() {
        new FLAlertDialog.AlertDialogBuilder(activity)
                .setMessage(Resources2.StringRes.restart_dialog_text)
                .setNegativeButton(Resources2.StringRes.restart_dialog_button_later, null)
                .setPositiveButton(Resources2.StringRes.restart_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The later button only closes the dialog; the positive button restarts
                        // the app into LaunchActivity.
                        FlipboardManager.getInstance().restart(activity, new Intent(activity, LaunchActivity.class));
                    }
                })
                .show();
    }

    /**
     * Shared by the sign-in and sign-up launches in onPreferenceTreeClick, which both pass request
     * code 6.
     */
    private Function2<Integer, Intent, Unit> accountLoginCallback = new Function2<Integer, Intent, Unit>() {
        @Override
        public Unit invoke(Integer resultCode, Intent data) {
            return onAccountLoginResult(resultCode, data);
        }

        public Unit onAccountLoginResult(Integer resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                Intent launchIntent = LaunchActivity.createLaunchIntent(activity, "settings");
                // These flags clear the current task, so the new launch starts fresh and this
                // settings screen is not left behind it.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
            }
            // The result is unused, and null stands in for Unit here.
            return null;
        }
    };

    /**
     * Used both to seed adserver_baseurl when it is missing and as the ad server dialog's reset
     * value.
     */
    public static String getDefaultAdServerUrl() {
        return "https://ad.app.example";
    }
}
