/*
 * Exercises the app's entry points from outside under Robolectric: deep links and URL handling,
 * the Facebook handler and Messenger reply, push messages, the home-screen widget, the host app's
 * sign-in broadcast, feed ads and the partner library's service and content providers. Each test
 * starts an AppRun backed by a test server, whose state it seeds and later checks. Links are
 * addressed to the URL handler by link or toUrlHandler and delivered through DeepLinks.handle, and
 * target turns the started intent into its class name. The message and update helpers build the
 * Messenger traffic that the library test sends to the service.
 */
package flipboard.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.app.R;
import flipboard.fcm.FlipboardFcmMessagingService;
import flipboard.remoteservice.MessengerService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.widget.FlipboardWidgetMedium;

/** The app's entry points from outside. */
@RunWith(AppTestRunner.class)
public class ExternalJobsTest {
    private AppRun run;

    @After
    public void stop() {
        // The null check covers tests that use a local run and tests that fail before assigning
        // the field.
        if (run != null) {
            run.stop();
        }
    }

    private Intent toUrlHandler(Intent intent) {
        // Names the handler by class string within the app's own package, so the intent is
        // explicit. setClassName returns the same intent, which lets callers chain it.
        return intent.setClassName(run.app.getPackageName(), "flipboard.service.FlipboardUrlHandler");
    }

    private Intent link(String uri) {
        // A VIEW intent carrying the parsed URI, the way a browser or another app would hand over
        // a link.
        return toUrlHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static String target(Intent started) {
        // Fails with a readable message when nothing was opened, rather than with a
        // NullPointerException on getComponent.
        assertNotNull("nothing was opened", started);
        return started.getComponent().getClassName();
    }

    /** App links open their screen; during the first launch a section link flags the smart-link message. */
    @Test
    public void deepLinksAndUrlHandling() throws Exception {
        // The first launch is deliberately left unfinished here; the smart-link preference checked
        // below is expected to be set only in that state.
        run = AppRun.withServer().launch();
        assertTrue(FlipboardManager.getInstance().isFirstLaunch());

        // The section id is percent-encoded in the path; for example "topic%2Fsports" is expected
        // to arrive as the sid "topic/sports".
        Intent section = DeepLinks.handle(link("flipboard://showsection/topic%2Fsports?feedType=topic&title=Sports"));
        assertEquals("flipboard.activities.SectionActivity", target(section));
        assertEquals("topic/sports", section.getStringExtra("sid"));
        assertEquals("external_link", section.getStringExtra("flipboard_nav_from"));
        assertTrue(FlipboardManager.getInstance().getPreferences().getBoolean("show_firstlaunch_smartlink_message", false));
        Section added = FlipboardManager.getInstance().getUser().findSection("topic/sports");
        assertEquals("Sports", added.getTitle());

        // A web link of the app's domain opens the section the server resolves from that URL: the topic's stories show.
        Intent web = DeepLinks.handle(link("https://flipboard.com/topic/sports"));
        assertEquals("flipboard.activities.SectionActivity", target(web));
        // The sid is the fixed prefix plus the whole web URL encoded once by Uri.encode, so its
        // colon and slashes appear percent-encoded after "url/".
        assertEquals("resolve/flipboard/url/" + Uri.encode("https://flipboard.com/topic/sports"), web.getStringExtra("sid"));
        // Starting the returned intent and settling lets the section load its items from the test
        // server, so the story title can appear on screen.
        run.start(web);
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("Underdogs win the cup in extra time"));

        // The system's data-usage entry opens the mobile data setting.
        Intent data = DeepLinks.handle(toUrlHandler(new Intent(Intent.ACTION_MANAGE_NETWORK_USAGE)));
        assertEquals("flipboard.activities.SettingsActivity", target(data));
        assertEquals("pref_reduce_data", data.getStringExtra("pref_dialog"));

        // On a phone, the table of contents is the home carousel.
        assertEquals("flipboard.gui.board.HomeCarouselActivity", target(DeepLinks.handle(link("flipboard://showtoc"))));

        // An action the app does not know starts the app normally.
        assertEquals("flipboard.activities.LaunchActivity", target(DeepLinks.handle(link("flipboard://nosuchaction"))));
    }

    /**
     * A story's link handed over by the Facebook app opens as a section that shows the story;
     * a Messenger reply opens the shared link.
     */
    @Test
    public void facebookDeepLinkAndMessengerShare() throws Exception {
        run = AppRun.withServer().launch();
        String url = run.server.baseUrl() + "/article/i04";
        // Built directly instead of through DeepLinks, so only this activity's started intent is
        // read, not the application's.
        Activity handler = Robolectric.buildActivity(flipboard.service.FacebookDeepLinkHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The handler is expected to finish itself as soon as it has forwarded the link.
        assertTrue(handler.isFinishing());
        Intent opened = shadowOf(handler).getNextStartedActivity();
        assertEquals("flipboard.activities.SectionActivity", target(opened));
        // Unlike the web-link case, the slash after "url" is expected as %2F and the article URL
        // is encoded twice.
        assertEquals("resolve/flipboard/url%2F" + Uri.encode(Uri.encode(url)), opened.getStringExtra("sid"));
        assertEquals("facebook_app", opened.getStringExtra("flipboard_nav_from"));
        run.start(opened);
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("Telescope spots water vapour around a distant planet"));

        // A share sent earlier to Messenger carries its short link; tapping it there brings the app up on the link.
        String shortUrl = FlipboardManager.getInstance().getFlapClient().getClient()
                .shortenURL("flipboard://showsection/topic%2Ffood?feedType=topic&title=Food").toBlocking().first().result;
        // The metadata is a JSON object built by concatenation, carrying the short link and the
        // source URL that the proxy reads.
        Intent fromMessenger = new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("com.facebook.orca.extra.METADATA", "{\"shortURL\":\"" + shortUrl + "\",\"sourceURL\":\"" + url + "\"}")
                .setClassName(run.app.getPackageName(), "flipboard.service.FacebookMessengerProxy");
        run.start(fromMessenger);
        // Checked before settle: starting the proxy alone already marks a share as pending, and
        // settling then opens the linked section.
        assertTrue(flipboard.service.FacebookMessengerProxy.sharePending);
        run.settle();
        assertNotNull(FlipboardManager.getInstance().getUser().findSection("topic/food"));
        assertTrue(String.valueOf(run.current()), run.current() instanceof flipboard.activities.SectionActivity);
        assertEquals("topic/food", run.current().getIntent().getStringExtra("sid"));
    }

    /** The push service registers the device; a message for the user shows a notification whose tap opens its link. */
    @Test
    public void pushMessageShowsNotification() throws Exception {
        // Not launched; the sign-in helper brings the app up as a signed-in user before any push
        // arrives.
        run = AppRun.withServer();
        HostApp.signInSample(run);
        long uid = run.server.userByEmail(HostApp.EMAIL).uid;
        // waitFor polls because registration with the server finishes asynchronously after
        // sign-in.
        assertTrue(HostApp.waitFor(() -> !run.server.user(uid).pushTokens.isEmpty()));
        // the app keeps that the server took its registration
        assertTrue(HostApp.waitFor(() -> run.app.getSharedPreferences("flipboard_settings", 0).getBoolean("fcmRegisteredWithFlap", false)));

        // A push for another uid goes first; the single notification asserted below shows that it
        // was dropped.
        deliverPush(String.valueOf(uid + 1), "Not for this reader");
        deliverPush(String.valueOf(uid), "Underdogs win the cup");
        NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(HostApp.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Breaking", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Underdogs win the cup", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The tap goes through the URL handler to the section, and clears the notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Intent opened = DeepLinks.handle(tap);
        assertEquals("flipboard.activities.SectionActivity", target(opened));
        assertEquals("topic/sports", opened.getStringExtra("sid"));
        assertEquals("pushNotification", opened.getStringExtra("flipboard_nav_from"));
        // Handling the tapped link is expected to remove the notification as well.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * Builds the receive intent the push service gets, with the user id, title, alert and action
     * link as extras. startCommand(0, 1) passes no flags and start id 1, and idling the main
     * looper runs the work the service posted.
     */
    private void deliverPush(String uid, String alert) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("uid", uid)
                .putExtra("title", "Breaking")
                .putExtra("alert", alert)
                .putExtra("actionURL", "flipboard://showsection/topic%2Fsports?feedType=topic");
        Robolectric.buildService(FlipboardFcmMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A home-screen widget shows a sample until the first launch is done, then the stories of the user's feed; the chevrons page. */
    @Test
    public void homeScreenWidget() throws Exception {
        run = AppRun.withServer();
        AppWidgetManager widgets = AppWidgetManager.getInstance(run.app);
        ComponentName provider = new ComponentName(run.app, FlipboardWidgetMedium.class);
        // Widget id 7 is bound to the medium provider; widgetText also reads id 7, so both must
        // change together.
        shadowOf(widgets).bindAppWidgetId(7, provider);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7});
        // Sent before any launch, so the widget still shows the sign-in sample; idling the looper
        // delivers the broadcast.
        run.app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign in to see your news here", widgetText(widgets, R.id.appwidget_sample_subtitle));

        // Finishing the first launch first makes the second update show feed stories. The test
        // then waits until the story title view exists, because the content loads asynchronously.
        run.launch().toHome();
        run.app.sendBroadcast(update);
        assertTrue(HostApp.waitFor(() -> shadowOf(widgets).getViewFor(7).findViewById(R.id.widget_title) != null));
        assertEquals("City council approves new cycling lanes", widgetText(widgets, R.id.widget_title));
        assertTrue(widgetText(widgets, R.id.widget_subtitle).startsWith("The Morning Ledger \u00b7 "));

        // The next chevron shows the following story; the first tap also offers the widget update setting.
        shadowOf(widgets).getViewFor(7).findViewById(R.id.widget_chevron_next).performClick();
        assertTrue(HostApp.waitFor(() -> !"City council approves new cycling lanes".equals(widgetText(widgets, R.id.widget_title))));
        assertEquals("A folding phone that survives a year of use", widgetText(widgets, R.id.widget_title));
        Intent offered = shadowOf(run.app).getNextStartedActivity();
        assertEquals("flipboard.activities.SettingsActivity", target(offered));
        assertEquals("pref_widget_updates", offered.getStringExtra("pref_dialog"));
    }

    /**
     * Always reads from widget 7's view. String.valueOf turns a null text into the string "null"
     * instead of throwing.
     */
    private static String widgetText(AppWidgetManager widgets, int id) {
        return String.valueOf(((TextView) shadowOf(widgets).getViewFor(7).findViewById(id)).getText());
    }

    /** The host app hands over its signed-in user by token; the app takes that identity and the host's news categories. */
    @Test
    public void hostAppHandsOverItsUser() throws Exception {
        run = AppRun.withServer();
        // The account is created on the server only; the app learns it solely from the broadcast
        // below.
        long uid = run.server.createAccount("host@example.org", "host-pass", "Hana Host");
        // The token issued for that uid identifies the user. With sync_categories set, the listed
        // categories are expected to become followed topics, such as Sports becoming
        // "topic/sports".
        Intent sync = new Intent().setClassName(run.app.getPackageName(), "flipboard.sstream.SstreamBroadcastReceiver")
                .putExtra("oauth_token", run.server.issueSignInToken(uid))
                .putExtra("logged_in_to_service", "flipboard")
                .putExtra("sync_categories", true)
                .putStringArrayListExtra("news_stream_categories", new ArrayList<>(Arrays.asList("Sports", "Food")));
        run.app.sendBroadcast(sync);
        // The user's uid is a String, so the long uid is converted before comparing.
        assertTrue(HostApp.waitFor(() -> String.valueOf(uid).equals(FlipboardManager.getInstance().getUser().uid)));
        assertEquals(run.server.user(uid).tuuid, FlipboardManager.getInstance().getTuuid());
        assertTrue(HostApp.waitFor(() -> FlipboardManager.getInstance().getUser().findSection("topic/food") != null));
        assertEquals("Sports", FlipboardManager.getInstance().getUser().findSection("topic/sports").getTitle());
    }

    /** With the scrolling home feed (a setting of the internal tools), a feed page shown asks the ad server for an ad; the stand-in answers that there is none. */
    @Test
    public void adsInFeeds() throws Exception {
        run = AppRun.withServer();
        // commit writes synchronously, so the setting is stored before launch reads it.
        run.app.getSharedPreferences("flipboard_settings", 0).edit().putBoolean("pref_key_scrolling_home_carousel", true).commit();
        run.launch().toHome();
        ViewPager pager = run.current().findViewById(R.id.home_carousel_viewpager);
        // Moving to the second page is what triggers the ad query that the assertions read.
        pager.setCurrentItem(1);
        run.settle();
        assertTrue(HostApp.waitFor(() -> !run.server.adEvents().isEmpty()));
        Map<String, String> query = run.server.adEvents().get(0);
        assertEquals("query", query.get("action"));
        assertEquals(FlipboardManager.getInstance().getUser().uid, query.get("user_id"));
        assertEquals(FlipboardManager.getInstance().getUdid(), query.get("udid"));
        // The feed id in the ad query must name a section the user follows; the id itself is the
        // failure message.
        assertNotNull(query.get("feed_id"), FlipboardManager.getInstance().getUser().findSection(query.get("feed_id")));
    }

    /**
     * Content URIs of the partner feed-item provider and of the user-info provider used by the
     * last tests.
     */
    private static final Uri FEED_ITEMS = Uri.parse("content://flipboard.remoteservice.feeds/feeditems");
    private static final Uri USER = Uri.parse("content://flipboard.app.userprovider/user");

    /** A partner app binds the library service, asks for a feed update, then reads the feed's items from the provider. */
    @Test
    public void partnerLibraryUpdatesAFeedAndReadsItsItems() throws Exception {
        // A local run, stopped in finally, so the field-based @After does not apply here.
        AppRun run = AppRun.withServer();
        try {
            // Maps the library feed key to the topic/news section whose items the provider serves.
            run.server.loadJson("{\"libraryFeeds\": {\"headlines_us_text\": \"topic/news\"}}");
            // The partner's client binds the service, registers and asks for an update.
            MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
            Messenger toService = new Messenger(service.onBind(new Intent(run.app, MessengerService.class)));
            List<Bundle> replies = new ArrayList<>();
            // Replies arrive on the main looper and only have their data bundles collected, for
            // the assertions below.
            Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    replies.add(msg.getData());
                }
            });
            Bundle registration = new Bundle();
            registration.putString("AppPackageName", "org.example.partner");
            registration.putString("LibraryVersion", "1.0");
            // Registration (what 1) is sent before the update request (what 3), on the same
            // Messenger and with the same reply-to.
            toService.send(message(1, client, registration));
            toService.send(message(3, client, update("headlines", "TEXT")));
            assertTrue("no reply to the update", HostApp.waitFor(() -> !replies.isEmpty()));
            // The response key joins category, country and content type: "headlines", "US" and
            // "TEXT" give "headlines_US_TEXT".
            assertEquals("headlines_US_TEXT", replies.get(0).getString("responseKey"));
            assertTrue(replies.get(0).getString("errorMessage"), replies.get(0).getBoolean("result"));

            // The partner then reads the cached items of the feed.
            List<String> titles = new ArrayList<>();
            // The selection arguments are positional: category, language, country, content type,
            // matching the update request built by update.
            try (Cursor cursor = run.app.getContentResolver().query(FEED_ITEMS, null, null,
                    new String[]{"headlines", "en", "US", "TEXT"}, null)) {
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(cursor.getColumnIndex("title")));
                    assertEquals("TEXT", cursor.getString(cursor.getColumnIndex("type")));
                    assertFalse(cursor.getString(cursor.getColumnIndex("text")).isEmpty());
                }
            }
            assertEquals(4, titles.size());
            assertEquals("City council approves new cycling lanes", titles.get(0));

            // A link from the partner opens one of those items.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showlibraryitem?category=headlines&locale=en_US&contentType=TEXT&itemId=i07"))
                    .setClassName(run.app.getPackageName(), "flipboard.service.FlipboardUrlHandler");
            Intent opened = DeepLinks.handle(link);
            assertEquals("flipboard.activities.DetailActivity", opened.getComponent().getClassName());
            assertTrue(opened.getExtras().toString(), opened.getExtras().toString().contains("i07"));
        } finally {
            run.stop();
        }
    }

    /** The feed-item provider answers malformed or unknown selections with no rows. */
    @Test
    public void feedItemProviderAnswersBadSelectionsWithNoRows() throws Exception {
        AppRun run = AppRun.withServer();
        try {
            run.server.loadJson("{\"libraryFeeds\": {\"headlines_us_text\": \"topic/news\"}}");
            // Each of these selections must yield an empty cursor, not an error.
            String[][] selections = {
                    {"headlines", "en", "US"},              // too few arguments
                    {"headlines", "en", "US", "text"},      // the content type is case-sensitive
                    {"weather", "en", "US", "TEXT"},        // no feed for the category
            };
            for (String[] selection : selections) {
                try (Cursor cursor = run.app.getContentResolver().query(FEED_ITEMS, null, null, selection, null)) {
                    // The joined selection is the failure message, naming the case that returned
                    // rows.
                    assertEquals(String.join(",", selection), 0, cursor.getCount());
                }
            }
        } finally {
            run.stop();
        }
    }

    /** The user-info provider has no row when signed out, and the signed-in user's row after the host app's sync. */
    @Test
    public void userProviderGivesTheSignedInUser() throws Exception {
        AppRun run = AppRun.withServer();
        try {
            // Queried before anyone signs in: no row.
            try (Cursor cursor = run.app.getContentResolver().query(USER, null, null, null, null)) {
                assertEquals(0, cursor.getCount());
            }
            long uid = HostApp.signIn(run, "hana@example.org", "Hana Host");
            try (Cursor cursor = run.app.getContentResolver().query(USER, null, null, null, null)) {
                assertEquals(1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("Hana Host", cursor.getString(cursor.getColumnIndex("displayName")));
                assertEquals(String.valueOf(uid), cursor.getString(cursor.getColumnIndex("uid")));
                // Both uid columns carry the same decimal string of the uid.
                assertEquals(String.valueOf(uid), cursor.getString(cursor.getColumnIndex("uid-long")));
                assertEquals("0", cursor.getString(cursor.getColumnIndex("numberOfMagazine")));
                // The tuuid column is expected to hold the test server's tuuid for this uid,
                // "host-tuuid-" followed by the uid.
                assertEquals("host-tuuid-" + uid, cursor.getString(cursor.getColumnIndex("tuuid")));
            }
        } finally {
            run.stop();
        }
    }

    /**
     * Message.obtain(null, what) leaves no target handler; Messenger.send supplies it. replyTo
     * gives the service a way to answer.
     */
    private static Message message(int what, Messenger replyTo, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        msg.setData(data);
        return msg;
    }

    /**
     * Every request uses token "t1" and the en/US locale, so only category and content type vary
     * between calls.
     */
    private static Bundle update(String category, String contentType) {
        Bundle data = new Bundle();
        data.putString("token", "t1");
        data.putString("categoryId", category);
        data.putString("contentType", contentType);
        data.putString("language", "en");
        data.putString("country", "US");
        return data;
    }
}
