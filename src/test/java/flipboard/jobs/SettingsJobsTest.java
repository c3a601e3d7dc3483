package flipboard.jobs;

import static flipboard.jobs.Screens.dialog;
import static flipboard.jobs.Screens.preference;
import static flipboard.jobs.Screens.tapDialogRow;
import static flipboard.jobs.Screens.tapDialogText;
import static flipboard.jobs.Screens.tapPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import flipboard.activities.AboutActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.SettingsDensityActivity;
import flipboard.app.R;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.Section;
import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.service.FlipboardManager;
import flipboard.util.Log;
import flipboard.util.NavigationHelper;

/** The settings screens. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set by each test on launch and stopped after it.
     */
    private AppRun run;

    @After
    public void stop() {
        // Still null when a test failed before it launched.
        if (run != null) {
            run.stop();
        }
    }

    /** Starts the app and opens a settings page as the app's own screens open it. */
    private Activity openSettings(int section) throws Exception {
        run = AppRun.withServer().launch();
        return openSettingsFrom(run.current(), section);
    }

    private Activity openSettingsFrom(Activity from, int section) {
        NavigationHelper.openSettings(from, section);
        // Lets the navigation finish so the settings screen is the current one before it is
        // checked.
        run.settle();
        Activity settings = run.current();
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        return settings;
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return run.app.getSharedPreferences("flipboard_settings", 0);
    }

    /** The main settings screen lists its rows; choices are written to the settings file. */
    @Test
    public void settingsMainScreen() throws Exception {
        // Section 0 opens the main page.
        Activity settings = openSettings(0);
        assertTrue(run.screenText(), run.screenText().contains("Settings"));
        // Signed out: sign in and create account are offered, sign out and internal tools are not.
        assertNotNull(preference(settings, "pref_sign_in"));
        assertNotNull(preference(settings, "pref_sign_up"));
        assertNull(preference(settings, "pref_sign_out"));
        assertNull(preference(settings, "pref_tools"));
        assertTrue(String.valueOf(preference(settings, "pref_about").getSummary()).startsWith("News Reader "));

        // Mobile data use: the choice goes to the network manager and the row's summary.
        tapPreference(settings, "pref_reduce_data");
        // The choice dialog opens on the tap itself, so no settle is needed before it; the settle
        // afterwards lets the choice be written.
        tapDialogRow(dialog(), "Load images and videos on tap");
        run.settle();
        // The stored value is a code, not the row's label.
        assertEquals("ondemand", prefs().getString("mobile_data", null));
        assertEquals("Load images and videos on tap", String.valueOf(preference(settings, "pref_reduce_data").getSummary()));

        // Content guide edition: the server's editions are offered; the choice is kept.
        tapPreference(settings, "pref_international_content_guides");
        // The editions come from the server, so the dialog appears only after settling.
        run.settle();
        tapDialogRow(dialog(), "International");
        run.settle();
        // The label "International" is stored as "en".
        assertEquals("en", prefs().getString("content_guide_language", null));
        assertEquals("International", String.valueOf(preference(settings, "pref_international_content_guides").getSummary()));

        // The notifications row switches the open settings screen to its page.
        tapPreference(settings, "pref_notification_settings");
        run.settle();
        // The page is swapped inside the same activity, not opened as a new one.
        assertTrue(run.current() == settings);
        assertTrue(run.screenText(), run.screenText().contains("Notifications"));
        assertNotNull(preference(settings, "pref_cat_notifications_content"));

        // Text size: stored, and the screen starts again with the new scale.
        settings.onBackPressed();
        run.settle();
        tapPreference(settings, "pref_font_size");
        tapDialogRow(dialog(), "Large");
        run.settle();
        // The screen was started again, so the row is read from the new current activity, not from
        // the old one.
        assertEquals("Large", String.valueOf(preference(run.current(), "pref_font_size").getSummary()));
        // The stored value is not the row's label.
        assertEquals("115", prefs().getString("pref_font_size", null));
        assertTrue(settings.isFinishing());
        assertTrue(run.current() instanceof SettingsActivity);
    }

    /** From the home screen after the first launch, once the new user's state reached the server. */
    private Activity homeWithState() {
        run.toHome();
        // Later steps read and write the user's state, so it must exist first.
        assertTrue(HostApp.waitFor(() -> FlipboardManager.getInstance().getUser().getUserState() != null));
        return run.current();
    }

    /** The notification page lists the server's push settings by group; a change reaches the user's state on the server. */
    @Test
    public void notificationSettings() throws Exception {
        run = AppRun.withServer().launch();
        homeWithState();
        long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
        Activity settings = openSettingsFrom(run.current(), 0);
        tapPreference(settings, "pref_notification_settings");
        run.settle();
        List<String> rows = new ArrayList<>();
        for (Preference p : Screens.preferences(settings)) {
            rows.add(String.valueOf(p.getTitle()));
        }
        // Categories are listed too, so the group titles "Content" and "Social" sit among the
        // rows.
        assertEquals(Arrays.asList("Content", "Top stories", "Social", "New followers", "Shared with you"), rows);

        // The tap turns the row's shown value over; leaving the page saves it to the user's state and the server.
        boolean before = ((TwoStatePreference) preference(settings, "PUSH_NOTIFICATION_SETTING_NEW_FOLLOWER")).isChecked();
        tapPreference(settings, "PUSH_NOTIFICATION_SETTING_NEW_FOLLOWER");
        assertEquals(!before, ((TwoStatePreference) preference(settings, "PUSH_NOTIFICATION_SETTING_NEW_FOLLOWER")).isChecked());
        // Leaving the page is what saves the change.
        settings.onBackPressed();
        run.settle();
        Map<String, Boolean> chosen = FlipboardManager.getInstance().getUser().getPushSettings();
        assertEquals(String.valueOf(chosen), !before, chosen.get("PUSH_NOTIFICATION_SETTING_NEW_FOLLOWER"));
        // The write to the server happens after leaving, so it is polled for.
        assertTrue(HostApp.waitFor(() -> pushSettingsOnServer(uid) != null));
        assertEquals(!before, pushSettingsOnServer(uid).get("PUSH_NOTIFICATION_SETTING_NEW_FOLLOWER").getAsBoolean());
    }

    private JsonObject pushSettingsOnServer(long uid) {
        JsonElement state = run.server.user(uid).stateData;
        // Null until the server holds push settings, so waitFor can poll for it.
        return state == null || !state.getAsJsonObject().has("pushNotificationSettings") ? null
                : state.getAsJsonObject().getAsJsonObject("pushNotificationSettings");
    }

    /** The texts a settings list row shows (the density screen's rows draw their own text). */
    private static String rowText(ListView list, int position) {
        StringBuilder out = new StringBuilder();
        // A fresh row from the adapter shows the current data even when the list has not laid
        // itself out again.
        texts(list.getAdapter().getView(position, null, list), out);
        // Texts are joined by spaces and trimmed: "Everywhere" and "Automatic" give "Everywhere
        // Automatic".
        return out.toString().trim();
    }

    private static void texts(View view, StringBuilder out) {
        // Only visible FLTextView2 views count; other text views in the row are ignored.
        if (view.getVisibility() == View.VISIBLE && view instanceof FLTextView2) {
            out.append(((FLTextView2) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The section menu's display density: one choice for everywhere (synced), one for the section. */
    @Test
    public void layoutDensityOverride() throws Exception {
        run = AppRun.withServer().launch();
        Activity home = homeWithState();
        long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
        // Needs the user to have at least two sections.
        Section section = FlipboardManager.getInstance().getUser().sections.get(1);
        SectionLauncher.forSection(section).openSection(home, "toc");
        run.settle();
        FLToolbar toolbar = Screens.find(Screens.root(run.current()), FLToolbar.class);
        // True only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.section_item_prominence_override, 0));
        run.settle();
        Activity density = run.current();
        assertTrue(String.valueOf(density), density instanceof SettingsDensityActivity);
        ListView list = Screens.find(Screens.root(density), ListView.class);
        assertEquals("Everywhere Automatic", rowText(list, 1));
        assertEquals("Only in " + section.getDisplayTitle() + " Same as everywhere", rowText(list, 2));

        // Position 1 is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        run.settle();
        tapDialogRow(dialog(), "More stories per page");
        run.settle();
        assertEquals("Everywhere More stories per page", rowText(list, 1));
        // The choice for everywhere is synced as "highDensity"; the write is polled because it
        // reaches the server later.
        assertTrue(HostApp.waitFor(() -> {
            JsonElement state = run.server.user(uid).stateData;
            return state != null && state.getAsJsonObject().has("prominenceOverrideType")
                    && "highDensity".equals(state.getAsJsonObject().get("prominenceOverrideType").getAsString());
        }));

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        run.settle();
        tapDialogRow(dialog(), "Fewer stories per page");
        run.settle();
        assertEquals("Only in " + section.getDisplayTitle() + " Fewer stories per page", rowText(list, 2));
        // The choice for one section is checked on the section, stored as "lowDensity".
        assertEquals("lowDensity", section.getProminenceOverrideType());
    }

    /** Advanced toggles are stored; the content cache page sets location and size, and clears. */
    @Test
    public void advancedAndContentCacheSettings() throws Exception {
        Activity settings = openSettings(0);
        tapPreference(settings, "pref_advanced");
        run.settle();
        tapPreference(settings, "fullscreen");
        run.settle();
        assertTrue(prefs().getBoolean("fullscreen", false));
        // The toggle also applies to the open window at once.
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        tapPreference(settings, "pref_key_autoplay_video_in_feeds");
        run.settle();
        // The default passed is true, so this passes only when false was actually stored.
        assertFalse(prefs().getBoolean("pref_key_autoplay_video_in_feeds", true));
        settings.onBackPressed();
        run.settle();

        // The cache page: its choices show on the main page's cache row when the user comes back.
        tapPreference(settings, "pref_content_cache");
        run.settle();
        // The choice dialogs open on the tap, so taps follow one another without settling.
        tapPreference(settings, "cache_location");
        tapDialogRow(dialog(), "Internal storage");
        tapPreference(settings, "cache_size");
        tapDialogRow(dialog(), "256MB");
        run.settle();
        // The label "Internal storage" is stored as "internal".
        assertEquals("internal", prefs().getString("cache_location", null));
        assertEquals("256MB", String.valueOf(preference(settings, "cache_size").getSummary()));

        // Clear: the web session's cookies go, and a restart is offered.
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        tapPreference(settings, "pref_content_cache_clear");
        Dialog confirm = dialog();
        assertTrue(Screens.dialogText(confirm).contains("Clear the content cache?"));
        tapDialogText(confirm, "OK");
        // The restart dialog is now the latest one, replacing the confirmation.
        Dialog restart = dialog();
        assertTrue(Screens.dialogText(restart).contains("Restart the app for this change to take effect."));
        // Later closes the dialog without restarting.
        tapDialogText(restart, "Later");
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));

        settings.onBackPressed();
        run.settle();
        // The main page's row joins both choices: "Internal storage, 256MB".
        assertEquals("Internal storage, 256MB", String.valueOf(preference(settings, "pref_content_cache").getSummary()));
    }

    /** The URL the front screen's web view loaded last. */
    private String loadedUrl() {
        WebView web = Screens.find(Screens.root(run.current()), WebView.class);
        assertNotNull(run.screenText(), web);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** About shows version, build and device id; its rows open the legal pages and licenses. */
    @Test
    public void aboutLegalPagesAndLicenses() throws Exception {
        Activity settings = openSettings(0);
        tapPreference(settings, "pref_about");
        run.settle();
        Activity about = run.current();
        assertTrue(String.valueOf(about), about instanceof AboutActivity);
        String text = run.screenText();
        assertTrue(text, text.contains("News Reader 4.2.5"));
        assertTrue(text, text.contains("4532, store"));
        assertTrue(text, text.contains(FlipboardManager.getInstance().getUdid()));

        // Only the visible text view with this text is clicked; a missing one fails with a
        // NullPointerException.
        Screens.findText(Screens.root(about), "Terms of Use").performClick();
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("Terms of Use"));
        assertEquals(run.server.baseUrl() + "/legal/terms", loadedUrl());
        // Back returns to the about screen, whose view tree is searched again next.
        run.current().onBackPressed();
        run.settle();

        Screens.findText(Screens.root(about), "Open source licenses").performClick();
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("Open source licenses"));
        assertEquals("file:///android_asset/licenses.html", loadedUrl());
    }

    /** Contact support opens the help pages (the support service's stand-in) with a contact action. */
    @Test
    public void helpAndSupport() throws Exception {
        Activity settings = openSettings(0);
        tapPreference(settings, "pref_help");
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("Help"));
        // The help page is asked for with the device id.
        assertTrue(loadedUrl(), loadedUrl().startsWith(run.server.baseUrl() + "/legal/help?udid="));
        TextView contact = Screens.findText(Screens.root(run.current()), "Contact us");
        assertNotNull(run.screenText(), contact);
        // Kept so the page opened by the contact action can be told apart from it.
        Activity help = run.current();
        contact.performClick();
        run.settle();
        // The support chat's stand-in: a new help page, opened from the contact action.
        Activity chat = run.current();
        assertTrue(String.valueOf(chat), chat != help && chat instanceof GenericFragmentActivity);
        assertEquals(27, chat.getIntent().getIntExtra("extra_fragment_type", -1));
        assertEquals("detail", chat.getIntent().getStringExtra("flipboard_nav_from"));
        assertTrue(run.screenText(), run.screenText().contains("Help"));
        assertTrue(loadedUrl(), loadedUrl().startsWith(run.server.baseUrl() + "/legal/help?udid="));
    }

    /** With an internal build installed, the internal pages are listed and their tools work. */
    @Test
    public void internalAndDeveloperTools() throws Exception {
        ComponentName internal = new ComponentName("flipboard.internal.tools", "flipboard.internal.tools.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The internal rows are listed only when the package manager resolves this launcher
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(internal);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(internal, launcher);
        Activity settings = openSettings(0);
        assertNotNull(preference(settings, "pref_cat_internal"));

        // Tools: the server in use is shown; a locale override is stored and a restart offered.
        tapPreference(settings, "pref_tools");
        run.settle();
        assertEquals(run.server.baseUrl(), String.valueOf(preference(settings, "server_baseurl").getSummary()));
        // The server in use is not among the listed ones, so no row is chosen: Done keeps it.
        tapPreference(settings, "server_baseurl");
        tapDialogText(dialog(), run.app.getString(R.string.done_button));
        assertEquals(run.server.baseUrl(), prefs().getString("server_baseurl", null));
        tapPreference(settings, "locale_override");
        // Choosing a locale also opens a restart dialog, closed with Later below.
        tapDialogRow(dialog(), "fr_FR");
        assertEquals("fr_FR", prefs().getString("locale_override", null));
        assertEquals("fr_FR", String.valueOf(preference(settings, "locale_override").getSummary()));
        tapDialogText(dialog(), "Later");
        settings.onBackPressed();
        run.settle();

        // Log configuration: a tap turns a log on.
        tapPreference(settings, "pref_key_configure_logs");
        run.settle();
        // The starting state is read, so the tap is checked as a switch whatever the log's
        // default.
        boolean before = Log.getLog("network").isEnabled();
        tapPreference(settings, "network");
        assertEquals(!before, Log.getLog("network").isEnabled());
        settings.onBackPressed();
        run.settle();

        // Request log and changelog.
        tapPreference(settings, "pref_key_requests_log");
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("Request Log"));
        run.current().onBackPressed();
        run.settle();
        tapPreference(settings, "pref_key_changelog");
        // The changelog opens as a dialog on the tap, without settling.
        Dialog changelog = dialog();
        assertTrue(Screens.dialogText(changelog).contains("Changelog"));
        assertEquals("file:///android_asset/changelog.html",
                shadowOf(Screens.find(changelog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }
}
