/*
 * Runs the signed-in account's jobs end to end: each test starts the app with the API server,
 * signs the sample account in, and drives the real screens, settling after each action before
 * checking the screen, the server's stored state and the broadcasts sent. Settings are reached
 * through NavigationHelper, and dialogs and preferences are handled through Screens. Server data a
 * test needs, such as a connected service account, is stored before sign-in, and the run is
 * stopped after every test.
 */
package flipboard.jobs;

import static flipboard.jobs.HostApp.EMAIL;
import static flipboard.jobs.HostApp.PASSWORD;
import static flipboard.jobs.Screens.dialog;
import static flipboard.jobs.Screens.preference;
import static flipboard.jobs.Screens.tapDialogText;
import static flipboard.jobs.Screens.tapPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.ServiceSettingsActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.UpdateAccountActivity;
import apiserver.Store;
import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.app.R;
import flipboard.gui.FLTextView2;
import flipboard.service.FlipboardManager;
import flipboard.settings.Settings;
import flipboard.util.NavigationHelper;

/** The signed-in user's account. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    private AppRun run;

    @After
    public void stop() {
        // Null when a test failed before any run was created.
        if (run != null) {
            run.stop();
        }
    }

    /** Starts the app with the sample account signed in through the app's own sign-in call. */
    private AppRun signedIn() throws Exception {
        // Order matters: the server exists first, the sample account signs in through it, and only
        // then is the app launched.
        run = AppRun.withServer();
        HostApp.signInSample(run);
        return run.launch();
    }

    /**
     * Every caller passes section 0. Settling after the navigation call is what lets the settings
     * activity become current before the type check.
     */
    private Activity openSettings(int section) {
        NavigationHelper.openSettings(run.current(), section);
        run.settle();
        Activity settings = run.current();
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        return settings;
    }

    /** Sign out from settings ends the session and goes back to the first launch. */
    @Test
    public void signOut() throws Exception {
        signedIn();
        // Kept before leaving home, so the test can later check that the quit broadcast finished
        // it too.
        Activity home = run.current();
        String uid = FlipboardManager.getInstance().getUser().uid;
        Activity settings = openSettings(0);
        tapPreference(settings, "pref_sign_out");
        assertTrue(Screens.dialogText(dialog()), Screens.dialogText(dialog()).contains("Sign out"));
        tapDialogText(dialog(), "Sign out");
        run.settle();
        assertTrue(settings.isFinishing());
        // The quit broadcast closes the screens still open under settings.
        assertTrue(String.valueOf(home), home.isFinishing());
        assertTrue(String.valueOf(run.current()), run.current() instanceof FirstLaunchCoverActivity);
        // "0" is the user id the app holds once no one is signed in.
        assertEquals("0", FlipboardManager.getInstance().getUser().uid);
        assertTrue(FlipboardManager.getInstance().isFirstLaunch());
        boolean quit = false;
        // Any one QUIT action among all recorded broadcasts is enough.
        for (Intent sent : shadowOf(run.app).getBroadcastIntents()) {
            quit |= "flipboard.app.QUIT".equals(sent.getAction());
        }
        assertTrue(quit);
    }

    /** Edit profile from settings: the new name and bio reach the server, observers hear of it, the screen closes. */
    @Test
    public void editProfile() throws Exception {
        signedIn();
        long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
        Activity settings = openSettings(0);
        tapPreference(settings, "pref_edit_profile");
        run.settle();
        Activity edit = run.current();
        assertTrue(String.valueOf(edit), edit instanceof UpdateAccountActivity);
        TextView name = edit.findViewById(R.id.update_account_name_edittext);
        TextView save = edit.findViewById(R.id.update_button);
        assertEquals("Robin Reader", name.getText().toString());

        // A name is required: the save button is off while the field is empty.
        name.setText("");
        // With the name field empty, the save button must be disabled.
        assertFalse(save.isEnabled());
        name.setText("Robin Q. Reader");
        ((TextView) edit.findViewById(R.id.update_account_edit_bio)).setText("Reads on trains");
        assertTrue(save.isEnabled());
        save.performClick();
        run.settle();

        assertTrue(edit.isFinishing());
        assertTrue(String.valueOf(run.current()), run.current() instanceof SettingsActivity);
        assertEquals("Robin Q. Reader", run.server.user(uid).realName);
        assertEquals("Reads on trains", run.server.user(uid).description);
        assertEquals("Robin Q. Reader", FlipboardManager.getInstance().getUser().getAccountForService("flipboard").getName());
        Intent update = null;
        // The loop keeps the last matching broadcast, so the extra checked below comes from the
        // most recent user update.
        for (Intent sent : shadowOf(run.app).getBroadcastIntents()) {
            if ("flipboard.app.broadcast.SYNC_USER_UPDATE".equals(sent.getAction())) {
                update = sent;
            }
        }
        assertNotNull(update);
        assertEquals("Robin Q. Reader", update.getStringExtra("name"));
    }

    /** Change password from the profile editor; a wrong current password is refused with the server's message. */
    @Test
    public void changePassword() throws Exception {
        signedIn();
        long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
        Activity settings = openSettings(0);
        tapPreference(settings, "pref_edit_profile");
        run.settle();
        Activity edit = run.current();
        edit.findViewById(R.id.update_account_password).performClick();
        run.settle();
        Activity form = run.current();
        assertTrue(run.screenText(), run.screenText().contains("Change password"));
        TextView current = form.findViewById(R.id.update_password_existing);
        TextView next = form.findViewById(R.id.update_password_new);
        View button = form.findViewById(R.id.update_password_button);

        // A wrong current password is sent first, so the test can show the refusal leaves both the
        // screen and the stored password unchanged.
        current.setText("not-my-password");
        next.setText("new-secret");
        button.performClick();
        run.settle();
        // The same form instance is still current, so the refusal did not close it.
        assertTrue(run.current() == form);
        assertEquals("The current password is incorrect.", toastText());
        assertTrue(run.server.passwordMatches(uid, PASSWORD));

        // The new-password field keeps "new-secret" from the refused attempt, so only the current
        // password is corrected here.
        current.setText(PASSWORD);
        button.performClick();
        run.settle();
        assertTrue(form.isFinishing());
        // Closing the form returns to the same profile editor instance.
        assertTrue(run.current() == edit);
        assertTrue(run.server.passwordMatches(uid, "new-secret"));
    }

    /**
     * Settings' "Authorize web sign-in" scans a code with the scanner app; the scanned code
     * authorizes that web session for the signed-in user, a code never issued shows "Scan failed".
     */
    @Test
    public void authorizeWebLoginByQrCode() throws Exception {
        signedIn();
        long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registers the scanner's capture activity and its SCAN filter in the shadow package
        // manager, so the app finds an app that can take its scan intent.
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scans = new IntentFilter("com.google.zxing.client.android.SCAN");
        scans.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(scanner, scans);
        tapPreference(openSettings(0), "pref_authorize_web_login");
        run.settle();
        Activity authorize = run.current();
        assertTrue(run.screenText(), run.screenText().contains("Authorize web sign-in"));

        // The token is issued by the server first, so this code is one the server knows; the
        // unknown code further down is not.
        String token = run.server.createWebSessionToken();
        scan(authorize, "flipboard://authorize?token=" + token);
        assertTrue(Screens.dialogText(dialog()), Screens.dialogText(dialog()).contains("Code scanned"));
        // The server now ties the web session to the signed-in user's id.
        assertEquals(Long.valueOf(uid), run.server.webSessionOwner(token));
        tapDialogText(dialog(), "OK");

        // A code the server does not know is refused.
        scan(authorize, "flipboard://authorize?token=web-unknown");
        assertTrue(Screens.dialogText(dialog()), Screens.dialogText(dialog()).contains("Scan failed"));
        assertNull(run.server.webSessionOwner("web-unknown"));
    }

    /** Taps the screen's scan button; the scanner app that it starts hands back this text. */
    private void scan(Activity authorize, String text) {
        authorize.findViewById(R.id.flipboard_authenticator_scan_qr_code).performClick();
        run.settle();
        // The last intent the app sent outside itself must be the scan request.
        Intent scan = run.external.get(run.external.size() - 1);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Delivers the scanner's reply to the activity as an OK result with the text under
        // SCAN_RESULT, as the scanner app would return it.
        shadowOf(authorize).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        run.settle();
    }

    /** A connected Facebook account gets its settings row; its screen toggles the service's setting and signs out of the service. */
    @Test
    public void perServiceAccountSettings() throws Exception {
        run = AppRun.withServer();
        // The Facebook service and the user's Facebook account are stored on the server before
        // sign-in, so the account arrives with the signed-in user.
        run.server.loadJson("{\"services\": [{\"id\": \"facebook\", \"displayName\": \"Facebook\", \"canRead\": true}]}");
        long uid = run.server.userByEmail(EMAIL).uid;
        Store.Account facebook = new Store.Account();
        facebook.service = "facebook";
        facebook.userid = "fb-robin";
        facebook.screenname = "robin.fb";
        facebook.name = "Robin Reader";
        run.server.user(uid).accounts.put("facebook", facebook);
        HostApp.signInSample(run);
        // Waits until the account has reached the local user, because the settings row depends on
        // it.
        assertTrue(HostApp.waitFor(() -> FlipboardManager.getInstance().getUser().getAccountForService("facebook") != null));
        run.launch();

        Activity settings = openSettings(0);
        Preference row = null;
        // Finds the row by its title; if several match, the last one wins.
        for (Preference p : Screens.preferences(settings)) {
            if ("Facebook".equals(String.valueOf(p.getTitle()))) {
                row = p;
            }
        }
        assertNotNull(row);
        assertEquals("robin.fb", String.valueOf(row.getSummary()));
        ListView list = Screens.find(Screens.root(settings), ListView.class);
        // The row has no key: it is tapped by its place in the list.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity, to find the adapter index that holds this exact preference
            // object.
            if (list.getAdapter().getItem(i) == row) {
                position = i;
            }
        }
        // Clicks through the ListView with the row's own view, using the position as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run.settle();
        Activity service = run.current();
        assertTrue(String.valueOf(service), service instanceof ServiceSettingsActivity);
        assertTrue(run.screenText(), run.screenText().contains("Facebook"));
        assertEquals("robin.fb", String.valueOf(((FLTextView2) service.findViewById(R.id.service_settings_username)).getText()));
        assertEquals("Share activity", String.valueOf(((FLTextView2) service.findViewById(R.id.settings_click_row_text)).getText()));

        boolean before = flipboard.settings.Facebook.implicit_share_facebook;
        CheckBox share = service.findViewById(R.id.settings_click_row_checkbox);
        share.performClick();
        assertEquals(!before, flipboard.settings.Facebook.implicit_share_facebook);
        // The default passed is the old value, so this passes only if the stored preference was
        // written with the flipped value.
        assertEquals(!before, Settings.getPrefsFor(flipboard.settings.Facebook.class).getBoolean("implicit_share_facebook", before));

        // Sign out of the service: confirmed, the account goes from the app and the server.
        service.findViewById(R.id.service_settings_create_button).performClick();
        run.settle();
        tapDialogText(dialog(), "Sign out");
        run.settle();
        assertTrue(service.isFinishing());
        // The server's removal is awaited.
        assertTrue(HostApp.waitFor(() -> !run.server.user(uid).accounts.containsKey("facebook")));
        assertNull(FlipboardManager.getInstance().getUser().getAccountForService("facebook"));
    }

    /** The text of the last toast shown. */
    private static String toastText() {
        // Fails here if no toast was shown; otherwise the text of its view tree is gathered and
        // trimmed.
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        StringBuilder out = new StringBuilder();
        Screens.collect(toast.getView(), out);
        return out.toString().trim();
    }
}
