/*
 * Routes an incoming link or intent to the screen it names. onCreate first works out a navigation
 * source from the intent and records it on FlipboardManager. The candidates are, in order, push
 * notification extras, the sstream scheme, a from or utm_source query parameter, or a nav-from
 * extra. It then passes the Uri to handleUrlWithOptions, opens the launch screen if that returns
 * false, and finishes itself in every case. handleUrlWithOptions tries system intent actions,
 * host-less links, sstream story items, flipboard.com web links and short links, in that order.
 * Whatever is left under the flipboard scheme goes to handleFlipboardScheme, which switches on the
 * host. A true result means the link was consumed here; false asks the caller to fall back.
 */
package flipboard.service;

import android.app.Activity;
import android.app.Notification;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.TypedStringHolder;
import flipboard.app.CoreInitializer;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.gui.ProgressToast;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationHelper;
import flipboard.remoteservice.LibraryFeedResolver;
import flipboard.resources.Resources2;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;
import flipboard.util.LengthenUrlUtils;
import flipboard.util.Log;
import flipboard.util.NavigationHelper;

/**
 * Launches activities in response to a Flipboard scheme intent.
 */
public class FlipboardUrlHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialization runs before anything else because every branch below reads
        // FlipboardManager state.
        CoreInitializer.initialize(this);
        Intent intent = getIntent();
        // This extra is carried through as the openedFromSeneca option and ends up on the section
        // intent. It is separate from the internal query parameter computed further down.
        boolean internal = getIntent().getBooleanExtra("opened_from_seneca", false);
        Uri uri = intent.getData();
        // Set by the first branch of the chain below that matches, so a notification click wins
        // over any Uri-based source.
        final String fromValue;

        Bundle notificationUsageBundle = intent.getBundleExtra("extra_notification_usage");
        if (notificationUsageBundle != null) {
            UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usage.set(UsageEvent.CommonEventData.method, "clicked");

            // Every key and value in the notification bundle is copied onto the usage event
            // unchanged, so the bundle's keys become event fields.
            for (String key : notificationUsageBundle.keySet()) {
                Object value = notificationUsageBundle.get(key);
                usage.set(key, value);
            }
            // For example, a notification received at 1000 ms and clicked at 4500 ms gives a
            // time_spent of 3500. A missing or zero timestamp leaves the field unset.
            long timeReceived = notificationUsageBundle.getLong("timeReceived", 0L);
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                usage.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            usage.submit();

            fromValue = "pushNotification";
            FlipboardManager.getInstance().setNavigationSource("push_notification");

            // Dismisses the tapped notification; -1 is passed when the id extra is absent.
            NotificationHelper.cancel(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            fromValue = "sstream";
            FlipboardManager.getInstance().setNavigationSource("sstream");
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            // Any from value is taken verbatim as fromValue, while the navigation source is fixed
            // to flipboard_data_lib.
            fromValue = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setNavigationSource("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            fromValue = "email";
            FlipboardManager.getInstance().setNavigationSource("email");
        } else {
            // Last resort: the nav-from extra, else external_link. Here the same string serves as
            // both fromValue and navigation source.
            String nav_from = intent.getStringExtra("flipboard_nav_from");
            fromValue = nav_from == null ? "external_link" : nav_from;
            FlipboardManager.getInstance().setNavigationSource(fromValue);
        }
        Activity activity = this;
        boolean handled = handleUrlWithOptions(activity, uri, fromValue, intent, uri != null && "flipboard".equals(uri.getScheme()) && Boolean.parseBoolean(uri.getQueryParameter("internal")), internal);

        // If we can't handle this uri, just launch the app normally
        if (!handled) {
            Intent launchIntent = LaunchActivity.createLaunchIntent(activity, fromValue);
            // CLEAR_TOP makes a running launch screen come forward, closing what sits above it,
            // instead of a second copy being stacked.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }

        // This activity shows no UI of its own, so it finishes right after dispatching, whether or
        // not the link was handled.
        finish();
    }

    /**
     * Entry point for other code. internal is forced to true, so a section opened through it is
     * marked launched_by_flipboard_activity, and openedFromSeneca is always false.
     */
    public static boolean handleUrl(Context context, final Uri uri, final String fromValue, Intent fromIntent) {
        return handleUrlWithOptions(context, uri, fromValue, fromIntent, true, false);
    }

    /**
     * Returns on the first route that applies. A null uri is allowed: it passes the opaque check,
     * can still match the intent-action branch, and otherwise ends in the host-less branch. Opaque
     * URIs such as mailto:x are refused at once, because query-parameter lookups on Android's Uri
     * fail for them.
     */
    private static boolean handleUrlWithOptions(Context context, final Uri uri, final String fromValue, Intent fromIntent, boolean internal, boolean openedFromSeneca) {
        if (uri != null && !uri.isHierarchical()) {
            return false;
        }

        if (uri != null) {
            // Recorded before any routing, so it is set even when a later branch returns false.
            FlipboardManager.getInstance().setPendingNavigationTarget(uri.toString());
        }
        // The user id goes through Log.maskSecret before it is written to the log.
        Log.log(Log.Level.DEBUG, "Handle url, app user id is %s, url is %s",
                Log.maskSecret(5, FlipboardManager.getInstance().getUser().uid), uri);


        // handle voice search and system settings intents
        if (fromIntent != null) {
            // A user past first launch goes straight to search with the spoken query. During first
            // launch, a generic message is shown instead, the launch screen is raised and the
            // query is dropped. Both paths return true.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(fromIntent.getAction())) {
                if (!FlipboardManager.getInstance().isFirstLaunch()) {
                    SearchPhoneActivity.start(context, fromIntent.getStringExtra(SearchManager.QUERY));
                } else {
                    String message = Format.format(context.getString(Resources2.StringRes.login_alert_generic_action_msg),
                            context.getString(Resources2.StringRes.flipboard_app_title));
                    ProgressToast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    Intent launchIntent = new Intent(context, LaunchActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses a running launch screen rather
                    // than creating another.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launchIntent);
                }
                return true;
            } else if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(fromIntent.getAction())) {
                // The system's network-usage entry point lands on the reduce-data preference in
                // settings.
                NavigationHelper.openSettingsPref(context, 0, "pref_reduce_data");
                return true;
            } else if (Intent.ACTION_MAIN.equals(fromIntent.getAction()) && fromIntent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                NavigationHelper.openSettings(context, 1);
                return true;
            }
        }

        // no usable host: launch the app normally
        if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
            Intent intent = LaunchActivity.createLaunchIntent(context, fromValue);
            // NEW_TASK is needed because handleUrl may be called with a non-Activity context,
            // which Android requires for starting an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A non-blank confirmedEmailAddress is forwarded to the launch screen. When it is
            // present, the notifications screen is not opened afterwards.
            boolean confirmedEmail = false;
            if (uri != null) {
                String email = uri.getQueryParameter("confirmedEmailAddress");
                if (!Util.isBlank(email)) {
                    intent.putExtra("confirmedEmailAddress", email);
                    confirmedEmail = true;
                }
            }
            context.startActivity(intent);

            if (!confirmedEmail && (context instanceof Activity)) {
                final Activity activity = (Activity) context;
                // Posted to run later instead of inline, after the launch intent has started.
                // Plain contexts skip it because openNotifications needs an Activity.
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.openNotifications(activity, fromValue);
                    }
                });
            }
            return true;
        } else if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
            Log.log(Log.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());
            // The last path segment, which getLastPathSegment returns decoded, is the item
            // reference passed to the detail screen.
            String urlEncodedUri = uri.getLastPathSegment();
            String sectionId = uri.getQueryParameter("source");

            // item_section_id falls back to source; with neither, the result is false and onCreate
            // opens the launch screen. For example, ?source=s1 alone gives itemSectionId s1, and
            // no origin extras are added below.
            String itemSectionId = uri.getQueryParameter("item_section_id");
            if (itemSectionId == null) {
                itemSectionId = sectionId;
            }
            if (itemSectionId == null) {
                return false;
            }

            // An unknown item section is built from the title, imageURL and private parameters
            // with its own service type string, then added to the user. This lets the detail
            // screen find it by id.
            Section section = FlipboardManager.getInstance().getUser().findSection(itemSectionId);
            if (section == null) {
                String sectionTitle = uri.getQueryParameter("title");
                String sectionUrl = uri.getQueryParameter("imageURL");
                boolean hidden = "true".equals(uri.getQueryParameter("private"));
                section = new Section(itemSectionId, null, sectionTitle, "twitter", sectionUrl, hidden);
                FlipboardManager.getInstance().getUser().addSection(section);
            }

            Intent intent = NavigationHelper.createDetailIntent(context, urlEncodedUri, itemSectionId, false, fromValue);
            intent.putExtra("section_fetch_new", true);
            intent.putExtra("extra_launched_by_sstream", true);
            intent.putExtra("launched_by_flipboard_activity", true);

            // When the item section differs from source, source becomes the origin section. Its
            // title comes from section_title, else title, else the content-guide string, and it is
            // added to the user if missing. For example, item_section_id=a&source=b&title=T gives
            // origin b titled T, with T also as the button title.
            if (!itemSectionId.equals(sectionId)) {
                intent.putExtra("extra_origin_section_id", sectionId);
                String title = uri.getQueryParameter("section_title");
                String flipboardSectionTitle = uri.getQueryParameter("title");
                if (flipboardSectionTitle != null) {
                    intent.putExtra("extra_flipboard_button_title", flipboardSectionTitle);
                }
                if (title == null) {
                    if (flipboardSectionTitle == null) {
                        flipboardSectionTitle = context.getString(Resources2.StringRes.content_guide_title);
                    }
                    title = flipboardSectionTitle;
                }
                section = FlipboardManager.getInstance().getUser().findSection(sectionId);
                if (section == null) {
                    String sectionUrl = uri.getQueryParameter("imageURL");
                    boolean hidden = "true".equals(uri.getQueryParameter("private"));
                    section = new Section(sectionId, null, title, "flipboard", sectionUrl, hidden);
                    FlipboardManager.getInstance().getUser().addSection(section);
                }
            }
            context.startActivity(intent);
            // Set after the start so the source reads sstream whatever onCreate chose earlier.
            FlipboardManager.getInstance().setNavigationSource("sstream");
            return true;
        }

        // flipboard.com urls are opened as sections resolved from the url
        String host = uri.getHost();
        // Matches any host ending in flipboard.com. Hosts starting with accounts are refused.
        if (host != null && host.endsWith("flipboard.com")) {
            String path = uri.getPath();
            if (host.startsWith("accounts")) {
                return false;
            }
            // Share links open the share composer with the url query parameter as text. The prefix
            // comes from a string resource.
            String sharePathPrefix = context.getString(Resources2.StringRes.share_link_path_prefix);
            if (path.startsWith(sharePathPrefix)) {
                String url = uri.getQueryParameter("url");
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.putExtra("flipboard.extra.navigating.from", "detail");
                context.startActivity(intent);
                return true;
            }

            String emailPathPrefix = context.getString(Resources2.StringRes.email_campaign_path_prefix);
            String flemailPathPrefix = context.getString(Resources2.StringRes.flemail_campaign_path_prefix);
            // Paths under neither email campaign prefix go to the server-side resolver: the whole
            // link, url-encoded, is appended to resolve/flipboard/url/ and opened as a section id.
            if (!path.startsWith(emailPathPrefix) && !path.startsWith(flemailPathPrefix)) {
                SectionLauncher.forSectionId("resolve/flipboard/url/" + HttpUtil.encode(uri.toString())).openSection(context, fromValue);
                return true;
            }

            // This is a user-sharing email campaign link.
            if (uri.getQueryParameter("section_url") != null) {
                String sectionUrl = uri.getQueryParameter("section_url");
                Log.getLog("urlhandler").debug("section_url: %s", sectionUrl);

                String type = uri.getQueryParameter("utm_medium");
                String part = uri.getQueryParameter("part");
                String position = uri.getQueryParameter("position");
                String subpart = uri.getQueryParameter("sub_part");

                // The target id joins part, position and sub_part with slashes. For example,
                // part=p, position=3, sub_part=s gives p/3/s, while position=3 alone gives /3.
                StringBuilder sb = new StringBuilder();
                if (part != null) {
                    sb.append(part);
                }
                if (position != null) {
                    sb.append("/");
                    sb.append(position);
                }
                if (subpart != null) {
                    sb.append("/");
                    sb.append(subpart);
                }

                // record the email click
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                        .set(UsageEvent.CommonEventData.type, type)
                        .set(UsageEvent.CommonEventData.target_id, sb.toString())
                        .set(UsageEvent.CommonEventData.url, sectionUrl)
                        .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                        .submit();

                if (sectionUrl.startsWith("flipboard://")) {
                    return handleUrlWithOptions(context, Uri.parse(sectionUrl), fromValue, fromIntent, internal, openedFromSeneca);
                }
            }
        }

        // Short links are expanded asynchronously. True is returned at once, before any answer, so
        // the caller never falls back for them.
        if (host != null && host.equalsIgnoreCase("flip.it")) {
            openLengthenedUrl(context, uri.toString(), fromValue, fromIntent);
            return true;
        }
        // From here on the scheme must be flipboard, and the host is read as an action name.
        if (!"flipboard".equalsIgnoreCase(uri.getScheme())) {
            Log.MAIN.warn("not a flipboard:// scheme; %s", uri);
            return false;
        }
        return handleFlipboardScheme(host, context, uri, fromValue, fromIntent, internal, openedFromSeneca);
    }

    /**
     * Expands the short link on the io scheduler, tracked as a background request, and handles the
     * answer on the main thread. A response that fails isSuccessful is routed to onError, so a bad
     * answer and a network failure show the same toast.
     */
    private static void openLengthenedUrl(final Context context, String shortenedUrl, final String fromValue, final Intent fromIntent) {
        FlipboardManager.getInstance().getFlapClient().lengthenUrl(shortenedUrl)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .compose(FlipboardManager.getInstance().getNetworkManager().backgroundRequestTracker("lengthen url"))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new EmptySubscriber<LengthenURLResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        ProgressToast toast = new ProgressToast(context);
                        toast.setText(Resources2.StringRes.compose_url_shorten_error);
                        toast.show();
                    }

                    @Override
                    public void onNext(LengthenURLResponse response) {
                        if (LengthenUrlUtils.isSuccessful(response)) {
                            LengthenURLResponse.Result result = response.result;
                            LengthenUrlUtils.openLengthenedUrl(context, result, fromValue, fromIntent);
                        } else {
                            onError(new RuntimeException());
                        }
                    }
                });
    }

    // dispatches flipboard://<action> links by their lowercased host
    private static boolean handleFlipboardScheme(String fullAuthority, Context context, Uri uri, String fromValue, Intent fromIntent, boolean internal, boolean openedFromSeneca) {
        switch (fullAuthority.toLowerCase()) {
            case "addsection":
                return addSection(context, uri);
            case "authorize":
                NavigationHelper.openWebLogin(context, uri, "app_link");
                return true;
            case "openurl": {
                // Without a url parameter this breaks and returns false. Otherwise a view intent
                // for that url goes to whichever app handles it.
                String url = uri.getQueryParameter("url");
                if (url == null) {
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            case "showconnectsocial":
                // This and several cases below cast context to Activity, so callers reaching them
                // must pass an Activity.
                NavigationHelper.openTilesPage((Activity) context, fromValue);
                return true;
            case "showcreategroupmagazine": {
                String rootTopicId = uri.getQueryParameter("rootTopicId");
                String title = uri.getQueryParameter("title");
                // The source section comes from the calling intent's extra_origin_section_id. When
                // absent, the home feed is opened before the magazine creator is launched.
                String sourceSectionId = null;
                if (fromIntent != null) {
                    sourceSectionId = fromIntent.getStringExtra("extra_origin_section_id");
                }
                // without a source section, open the home feed first
                if (sourceSectionId == null) {
                    NavigationHelper.openFlipboardHome(context, fromValue);
                }
                CreateCustomMagazineActivity.launcher.launch((Activity) context, CreateCustomMagazineActivity.Type.GroupMagazine, false, fromValue, 1338, rootTopicId, title, sourceSectionId);
                return true;
            }
            case "showfriendfinder":
                NavigationHelper.openFindPeople(context, FlipboardManager.getInstance().getUser().uid, "app_link");
                return true;
            case "showhomefeed":
                NavigationHelper.openFlipboardHome(context, fromValue);
                return true;
            case "showlibraryitem":
                // The resolver's own result is returned, so its false leads to the usual fallback.
                return LibraryFeedResolver.openLibraryItem(context,
                        uri.getQueryParameter("category"), uri.getQueryParameter("locale"), uri.getQueryParameter("contentType"), uri.getQueryParameter("itemId"));
            case "showcontentguide":
                NavigationHelper.openSlideUpFragment((Activity) context, fromValue);
                return true;
            case "shownotificationsettings":
                NavigationHelper.openSettings(context, 0);
                NavigationHelper.openSettings(context, 1);
                return true;
            case "showsearch":
                SearchPhoneActivity.start(context, uri.getQueryParameter("term"));
                return true;
            case "showsection": {
                Log.getLog("urlhandler").info("Launching section from flipboard:// link: " + uri);
                Log.log(Log.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                String path = uri.getPath();
                // A path of / or empty names no section and breaks to false.
                if (path.length() <= 1) {
                    Log.MAIN.warn("Bad flipboard URI: uri=%s", uri);
                    break;
                }

                final String back = uri.getQueryParameter("back");
                String sectionPath = path.substring(1);
                String localId = null;
                String flapId = sectionPath;
                int localIdIndex = sectionPath.indexOf('?');
                if (localIdIndex != -1) {
                    flapId = sectionPath.substring(0, localIdIndex);
                    localId = sectionPath;
                }

                String feedType = uri.getQueryParameter("feedType");
                Section section = FlipboardManager.getInstance().getUser().findSection(flapId);

                if (section == null) {
                    // Title prefers the calling intent's section_title extra, then the title query
                    // parameter.
                    String title = fromIntent != null ? fromIntent.getStringExtra("section_title") : null;
                    if (title == null) {
                        title = uri.getQueryParameter("title");
                    }
                    String sectionUrl = uri.getQueryParameter("imageURL");
                    boolean hidden = "true".equals(uri.getQueryParameter("private"));
                    section = new Section(flapId, feedType, title, "flipboard", sectionUrl, hidden);
                    // adding a section without a title fetches it: ask with the full path (query included) from the start
                    section.setLocalIdValue(localId);
                    FlipboardManager.getInstance().getUser().addSection(section);
                }

                if (localId != null) {
                    // keep the full path, query part included, and reset the timestamp
                    section.setLocalIdValue(localId);
                    section.setLastUpdateTime(0);
                }

                String apiPartner;
                int apiVersion;
                boolean launchedFromSamsung;
                // With an apiPartner extra, the flag is true only for one named partner at
                // apiVersion 2, and the source becomes flipboard_data_lib. Without the extra, it
                // is true when flapId contains sstreamitem. With no calling intent it starts
                // false.
                if (fromIntent != null) {
                    apiPartner = fromIntent.getStringExtra("apiPartner");
                    apiVersion = fromIntent.getIntExtra("apiVersion", 0);
                    if (apiPartner != null) {
                        launchedFromSamsung = (apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2);
                        FlipboardManager.getInstance().setNavigationSource("flipboard_data_lib");
                    } else {
                        launchedFromSamsung = flapId.contains("sstreamitem");
                    }
                    Log.log(Log.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                } else {
                    apiPartner = null;
                    launchedFromSamsung = false;
                }

                // With no apiPartner, from=samsung_my_magazine also sets the flag and the data-lib
                // source.
                if (apiPartner == null) {
                    String from = uri.getQueryParameter("from");
                    if (from != null && from.equals("samsung_my_magazine")) {
                        FlipboardManager.getInstance().setNavigationSource("flipboard_data_lib");
                        launchedFromSamsung = true;
                    }
                }

                // A back parameter opens that section first, with source single_item_back, before
                // the requested one. Its presence also marks the launch as internal.
                if (back != null) {
                    SectionLauncher.forSectionId(back).openSection(context, "single_item_back");
                }
                final boolean fromSamsung = launchedFromSamsung;
                // The callback adds these extras to the section intent before it is started.
                SectionLauncher.forSection(section).openSection(context, fromValue, -1, false, intent -> {
                    intent.putExtra("opened_from_seneca", openedFromSeneca);
                    intent.putExtra("extra_launched_from_samsung", fromSamsung);
                    intent.putExtra("launched_by_flipboard_activity", internal || back != null);
                    return null;
                });

                // still in first launch: flag the smart link message
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    Log.log(Log.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                    // commit writes the flag synchronously rather than in the background.
                    FlipboardManager.getInstance().getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                return true;
            }
            case "showsignin": {
                // A missing service parameter breaks to false. subscribe=true in any case adds the
                // subscribe extra, and from defaults to usageSocialLoginOriginUrl.
                String serviceId = uri.getQueryParameter("service");
                if (serviceId == null) {
                    Log.MAIN.warn("No service launching sign in activity: uri=%s", uri);
                    break;
                }

                boolean subscribeFlag = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                Intent intent = new Intent(context, ServiceLoginActivity.class);
                intent.putExtra("service", serviceId);
                String from = uri.getQueryParameter("from");
                intent.putExtra("extra_usage_login_opened_from", from != null ? from : "usageSocialLoginOriginUrl");
                if (subscribeFlag) {
                    intent.putExtra("subscribe", true);
                }

                // signing in to NYT from the end of an article: close the article
                if ("nytimes".equalsIgnoreCase(serviceId)
                        && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from"))
                        && (context instanceof DetailActivity)) {
                    ((Activity) context).finish();
                }

                // The token query parameter is forwarded only when present.
                String token = uri.getQueryParameter("token");
                if (token != null) {
                    intent.putExtra("extra_query_parameter_token", token);
                }

                context.startActivity(intent);
                return true;
            }
            case "showsignup":
                // still in first launch: bring that flow to the front
                if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().getInBriefing()) {
                    Intent intent1 = NavigationHelper.createFirstLaunchIntent(context);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent1);
                    return true;
                }

                if (AccountHelper.hasPendingAccount()) {
                    AccountLoginActivity.launch(context, false, false, "push_notification", new TypedStringHolder(null));
                } else {
                    NavigationHelper.openLaunch(context, fromValue);
                }
                return true;
            case "showprofile":
                // Unlike showsignup, this check ignores the briefing state.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    Intent intent1 = NavigationHelper.createFirstLaunchIntent(context);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent1);
                    return true;
                } else {
                    NavigationHelper.openProfile((Activity) context, fromValue);
                    return true;
                }
            case "showtoc":
                NavigationHelper.openTilesPage((Activity) context, fromValue);
                return true;
            case "showverifyemail":
                // The confirm-email prompt is bypassed before the profile opens.
                ConfirmEmailHeaderView.bypassConfirmPrompt();
                NavigationHelper.openProfile((Activity) context, fromValue);
                return true;
            case "showtopicpicker":
            case "showfindpassion":
                // Both hosts open the board-creation carousel only when getReportBugEnabled is
                // true; otherwise they return false.
                if (FlipboardManager.getInstance().getReportBugEnabled()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, fromValue, new HomeCarouselActivity.HomeCarouselTarget.CreateBoardTarget()));
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The section id is the decoded path without its leading slash, and a path of / or empty
     * returns false. An unknown id is built from title, imageURL and private, then added
     * asynchronously with from, or app_link by default. An existing section is left as it is. The
     * following toast shows in both cases for a FlipboardActivity, and the result is true.
     */
    public static boolean addSection(Context context, Uri uri) {
        Log.getLog("urlhandler").info("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        if (path.length() <= 1) {
            Log.MAIN.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }
        String sectionId = path.substring(1);
        Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        if (section == null) {
            String sectionTitle = uri.getQueryParameter("title");
            String sectionUrl = uri.getQueryParameter("imageURL");
            boolean hidden = "true".equals(uri.getQueryParameter("private"));
            section = new Section(sectionId, null, sectionTitle, "flipboard", sectionUrl, hidden);
            String from = uri.getQueryParameter("from");
            FlipboardManager.getInstance().getUser().addSectionAsync(section, true, true,
                    from != null ? from : "app_link", null, null);
        }
        if (context instanceof FlipboardActivity) {
            ProgressToast.showStatus((FlipboardActivity) context, context.getResources().getString(Resources2.StringRes.following_title));
        }
        return true;
    }
}
