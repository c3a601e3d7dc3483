package flipboard.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import apiserver.Store;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.home.TabletTocActivity;
import flipboard.model.FirstRunSection;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.terms.TermsOfUse;

/** The app's start and the first launch, on a phone and on a tablet. */
@RunWith(AppTestRunner.class)
public class FirstLaunchJobsTest {
    private AppRun run;

    @After
    public void stop() {
        SignInHubActivity.setAccount(null);
        if (run != null) {
            run.stop();
        }
    }

    private static String usage(AppRun run) {
        // Usage events are flattened to one string so tests can check for a device id or event
        // name by substring.
        return String.valueOf(run.server.usageEvents());
    }

    /** A first start brings up the core and routes to the first-launch cover. */
    @Test
    public void firstStartShowsCover() throws Exception {
        run = AppRun.withServer().launch();
        Activity cover = run.current();
        assertTrue(String.valueOf(cover), cover instanceof FirstLaunchCoverActivity);
        assertTrue(run.screenText(), run.screenText().contains("Get started"));
        FlipboardManager fm = FlipboardManager.getInstance();
        assertTrue(fm.isFirstLaunch());
        // Before anyone signs in the user's uid is "0".
        assertEquals("0", fm.getUser().uid);
        assertNotNull(fm.getUdid());
        // The usage events reach the usage host from the config, with this device's id.
        assertTrue(HostApp.waitFor(() -> usage(run).contains(fm.getUdid())));
    }

    /** What the next start restores: the user's id from the preferences, the sections from the database. */
    @Test
    public void nextStartRestoresUser() throws Exception {
        run = AppRun.withServer().launch().toHome();
        User user = FlipboardManager.getInstance().getUser();
        // The uid is restored from the "uid-prefs" file.
        assertEquals(user.uid, run.app.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).getString("uid", null));
        List<String> followed = new ArrayList<>();
        for (Section section : user.sections) {
            followed.add(section.getRemoteId());
        }
        // A fresh User loads its sections from the database, which is written asynchronously. The
        // comparison uses sets, so order does not matter.
        assertTrue(HostApp.waitFor(() -> {
            Set<String> restored = new HashSet<>();
            for (Section section : new User(user.uid).sections) {
                restored.add(section.getRemoteId());
            }
            return restored.equals(new HashSet<>(followed));
        }));
    }

    /** The cover's continue, three topics picked, continue: home with the topics followed. */
    @Test
    public void topicPickerFollowsTopics() throws Exception {
        run = AppRun.withServer().launch();
        run.current().findViewById(R.id.first_launch_cover_continue).performClick();
        run.settle();
        assertTrue(String.valueOf(run.current()), run.current() instanceof TopicPickerActivity);
        // Continue stays off until three topics are picked.
        assertFalse(run.current().findViewById(R.id.topic_picker_continue_button).isEnabled());
        run.toHome();
        assertTrue(String.valueOf(run.current()), run.current() instanceof HomeCarouselActivity);
        FlipboardManager fm = FlipboardManager.getInstance();
        assertFalse(fm.isFirstLaunch());
        assertTrue(TermsOfUse.INSTANCE.getHasAcceptedTermsOfUse());
        User user = fm.getUser();
        List<String> followed = new ArrayList<>();
        for (Section section : user.sections) {
            followed.add(section.getRemoteId());
        }
        // containsAll, so other sections the user follows do not fail the check.
        assertTrue(followed.toString(), followed.containsAll(List.of("topic/news", "topic/technology")));
        // The anonymous user the server made has the picked topics as favorites.
        Store.User onServer = run.server.user(Long.parseLong(user.uid));
        // Favorites reach the server asynchronously; exactly three are expected, the first one
        // being topic/news.
        assertTrue(HostApp.waitFor(() -> onServer.favorites.size() == 3));
        assertEquals("topic/news", onServer.favorites.get(0).sectionId);
    }

    /** When the topics cannot be loaded the picker offers retry, which loads them. */
    @Test
    public void topicPickerRetriesAfterFailure() throws Exception {
        run = AppRun.withServer().launch();
        // The port is kept so the server can restart where the app's configured address still
        // points.
        int port = Uri.parse(run.server.baseUrl()).getPort();
        run.server.stop();
        run.current().findViewById(R.id.first_launch_cover_continue).performClick();
        run.settle();
        View retry = run.current().findViewById(R.id.topic_picker_retry_button);
        assertTrue(retry.isShown());
        // Topic labels show with a leading "#", so "#NEWS" appearing means the topics loaded.
        assertFalse(run.screenText(), run.screenText().contains("#NEWS"));
        run.server.start(port);
        retry.performClick();
        run.settle();
        assertFalse(retry.isShown());
        assertTrue(run.screenText(), run.screenText().contains("#NEWS"));
    }

    /**
     * A returning user starts at home; an anonymous user whose acceptance of the terms is
     * not stored gets the terms sheet there: declining closes home, continue stores it.
     */
    @Test
    public void returningUserHomeAndTerms() throws Exception {
        run = AppRun.withServer().launch().toHome();
        // Clearing the stored acceptance makes the next launch show the terms sheet again.
        TermsOfUse.INSTANCE.setHasAcceptedTermsOfUse(false);
        run.launch();
        Activity home = run.current();
        assertTrue(String.valueOf(home), home instanceof HomeCarouselActivity);
        Dialog sheet = Screens.dialog();
        assertNotNull(sheet);
        // Cancelling counts as declining: home finishes and acceptance stays false.
        sheet.cancel();
        run.settle();
        assertTrue(home.isFinishing());
        assertFalse(TermsOfUse.INSTANCE.getHasAcceptedTermsOfUse());

        run.launch();
        sheet = Screens.dialog();
        sheet.findViewById(R.id.terms_of_use_dialog_continue_button).performClick();
        run.settle();
        assertFalse(sheet.isShowing());
        assertTrue(TermsOfUse.INSTANCE.getHasAcceptedTermsOfUse());
        assertTrue(HostApp.waitFor(() -> usage(run).contains("accept_terms")));
        run.launch();
        // The third launch finds acceptance stored, so no sheet appears.
        assertNull(Screens.dialog());
        assertTrue(String.valueOf(run.current()), run.current() instanceof HomeCarouselActivity);
    }

    /**
     * Home opened from outside (a widget) before the first launch is done goes to the
     * cover, which tells the user to finish setting up.
     */
    @Test
    public void homeBeforeFirstLaunchOpensCoverWithMessage() throws Exception {
        run = AppRun.withServer();
        run.start(HomeCarouselActivity.createIntent(run.app, "widget", null));
        run.settle();
        assertTrue(String.valueOf(run.current()), run.current() instanceof FirstLaunchCoverActivity);
        Dialog message = Screens.dialog();
        assertNotNull(message);
        assertTrue(Screens.dialogText(message), Screens.dialogText(message).contains(run.app.getString(R.string.first_launch_after_smartlink_message)));
        // The message closes only through its OK button.
        Screens.tapDialogText(message, run.app.getString(R.string.ok_button));
        run.settle();
        assertFalse(message.isShowing());
    }

    /**
     * "Sign in" on the topic picker, email and password of an account (a wrong password first
     * gets the login error): home as that user.
     */
    @Test
    public void signInWithEmail() throws Exception {
        run = AppRun.withServer().launch();
        long uid = run.server.createAccount("ann@example.org", "ann-secret", "Ann Reader");
        run.current().findViewById(R.id.first_launch_cover_continue).performClick();
        run.settle();
        run.current().findViewById(R.id.topic_picker_login_button).performClick();
        run.settle();
        Activity login = run.current();
        assertTrue(String.valueOf(login), login instanceof AccountLoginActivity);
        login.findViewById(R.id.account_login_email_button).performClick();
        run.settle();
        ((EditText) login.findViewById(R.id.account_login_username_or_email)).setText("ann@example.org");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        run.settle();
        // A wrong password: the login error, and the form stays.
        ((EditText) login.findViewById(R.id.account_login_password)).setText("not-her-secret");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        // The login request runs asynchronously, so the test waits for the error dialog.
        assertTrue(HostApp.waitFor(() -> Screens.dialog() != null));
        assertTrue(Screens.dialogText(Screens.dialog()), Screens.dialogText(Screens.dialog())
                .contains(login.getString(R.string.generic_login_err_title)));
        Screens.tapDialogText(Screens.dialog(), login.getString(R.string.ok_button));
        run.settle();
        // After a wrong password the form must stay open.
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.account_login_password)).setText("ann-secret");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        // Signing in ends once the user's state came from the server; the screen slides away.
        assertTrue(HostApp.waitFor(() -> {
            // idleFor moves the looper clock forward, so delayed posts such as the slide-away run;
            // idle() alone runs only work that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return login.isFinishing();
        }));
        run.settle();
        assertTrue(String.valueOf(run.current()), run.current() instanceof HomeCarouselActivity);
        User user = FlipboardManager.getInstance().getUser();
        assertEquals(String.valueOf(uid), user.uid);
        assertFalse(user.isFlipboardAccountAbsent());
        assertFalse(FlipboardManager.getInstance().isFirstLaunch());
    }
    /**
     * The reminder alarm, while signed out and away from the app, posts the finish-setup
     * notification (counted against the most times shown); tapping it opens the topic picker.
     */
    @Test
    public void reminderNotificationOpensTopicPicker() throws Exception {
        run = AppRun.withServer();
        // The alarm is scheduled here and fired by hand below, so no real time has to pass.
        FirstLaunchReminderReceiver.scheduleReminder(run.app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(HostApp.waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(HostApp.waitFor(() -> notifications.getAllNotifications().size() == 1));
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals(run.app.getString(R.string.first_launch_reminder_title),
                String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The counter is 1 after a single showing.
        assertEquals(1, FlipboardManager.getInstance().getPreferences().getInt("pref_times_first_launch_reminder_shown", 0));

        // Sending the content intent starts the screen it wraps, as a tap would.
        reminder.contentIntent.send();
        run.settle();
        assertTrue(String.valueOf(run.current()), run.current() instanceof TopicPickerActivity);
    }

    /**
     * The store's install referrer with a shared short link and campaign: the link is
     * lengthened for the first launch and the source and campaign are kept.
     */
    @Test
    public void installReferrerKeepsLinkAndCampaign() throws Exception {
        run = AppRun.withServer();
        String longUrl = "https://example.org/stories/rivers";
        String shortUrl = FlipboardManager.getInstance().getFlapClient().getClient().shortenURL(longUrl).toBlocking().first().result;
        // The short link is encoded so its own '?', '&' and '=' do not split the referrer's
        // parameters.
        String referrer = "utm_source=briefing&utm_medium=seneca&utm_campaign=spring&flipit=" + Uri.encode(shortUrl);
        run.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(run.app.getPackageName()).putExtra("referrer", referrer));
        SharedPreferences settings = run.app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        // Lengthening needs a server round trip, so the test waits. The redirect lives in
        // "flipboard_settings", while source and campaign live in the manager's preferences.
        assertTrue(HostApp.waitFor(() -> settings.getString("key_playstore_flipit_redirect", "").contains(longUrl)));
        SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
        // utm_source "briefing" is stored as the installed version and also sets from_briefing.
        assertEquals("briefing", prefs.getString("installed_version", null));
        assertTrue(prefs.getBoolean("from_briefing", false));
        assertEquals("spring", prefs.getString("campaign", null));
    }
    /**
     * On a tablet the first launch opens on the category grid; three
     * categories, next, sign-up with Google (the stand-in's account; a first try it cancels keeps
     * the sign-in screen), the profile details: the table of contents with the picked categories.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletFirstLaunchWithGoogle() throws Exception {
        run = AppRun.withServer().launch();
        Activity picker = run.current();
        assertTrue(String.valueOf(picker), picker instanceof FirstLaunchCategoryPickerActivity);
        ViewGroup grid = picker.findViewById(R.id.first_run_categories_grid);
        View tile = grid.getChildAt(0);
        // The first tile must be laid out with a height and lie fully inside the grid.
        assertTrue(tile.getHeight() > 0 && tile.getTop() >= 0 && tile.getBottom() <= grid.getHeight());
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            grid.getChildAt(i).performClick();
            // Each tile's tag is its FirstRunSection; the remote ids are kept to compare against
            // followed sections.
            picked.add(((FirstRunSection) grid.getChildAt(i).getTag()).remoteid);
        }
        picker.findViewById(R.id.first_run_done_button).performClick();
        run.settle();
        Activity login = run.current();
        assertTrue(String.valueOf(login), login instanceof AccountLoginActivity);
        login.findViewById(R.id.account_login_google_button).performClick();
        run.settle();
        assertTrue(login.findViewById(R.id.account_login_google_button).isShown());

        SignInHubActivity.setAccount(new GoogleSignInAccount("g-1", "gina@example.org", "Gina Park", "auth-code-gina"));
        login.findViewById(R.id.account_login_google_button).performClick();
        run.settle();
        assertTrue(login.findViewById(R.id.account_login_details_next_button).isShown());
        login.findViewById(R.id.account_login_details_next_button).performClick();
        assertTrue(HostApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return login.isFinishing();
        }));
        run.settle();
        assertTrue(String.valueOf(run.current()), run.current() instanceof TabletTocActivity);
        User user = FlipboardManager.getInstance().getUser();
        assertFalse(user.isFlipboardAccountAbsent());
        // Google sign-in is stored under the "googleplus" service key on the server.
        assertNotNull(run.server.user(Long.parseLong(user.uid)).accounts.get("googleplus"));
        List<String> followed = new ArrayList<>();
        for (Section section : user.sections) {
            followed.add(section.getRemoteId());
        }
        assertTrue(followed + " " + picked, followed.containsAll(picked));
        assertTrue(run.screenText(), run.screenText().contains(user.getAccountForService("flipboard").getName()));
        // The table of contents shows a tile for each followed section but the cover stories, scrolled through.
        RecyclerView toc = run.current().findViewById(R.id.toc_recyclerview);
        Set<String> tiles = new HashSet<>();
        // A RecyclerView only holds visible children, so titles are gathered over five screens of
        // scrolling. The set drops tiles seen twice. Sections past five screens would be missed
        // and would fail the comparison.
        for (int screens = 0; screens < 5; screens++) {
            for (int i = 0; i < toc.getChildCount(); i++) {
                TextView title = toc.getChildAt(i).findViewById(R.id.toc_grid_tile_title);
                if (title != null) {
                    tiles.add(title.getText().toString());
                }
            }
            toc.scrollBy(0, toc.getHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
        Set<String> sections = new HashSet<>();
        for (Section section : user.sections) {
            if (!section.isCoverStories()) {
                // Topic tiles show their title with a leading "#".
                sections.add((section.isTopic() ? "#" : "") + section.getDisplayTitle());
            }
        }
        assertEquals(sections, tiles);
    }
}
