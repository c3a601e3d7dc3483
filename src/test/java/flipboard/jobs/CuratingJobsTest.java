package flipboard.jobs;

import static flipboard.jobs.HostApp.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import apiserver.Store;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.PinWrapper;
import flipboard.resources.R;
import flipboard.service.ConfigStore;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Util;

/** Curating: flipping, sharing in, composing, making and editing magazines, people. */
@RunWith(AppTestRunner.class)
public class CuratingJobsTest {
    private AppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    /** Starts the server with a magazine of the sample account (null title: none), signs the account in through the app's own sign-in call. */
    private String signedIn(String magazineTitle) throws Exception {
        run = AppRun.withServer();
        // A null title creates no magazine, and null is returned.
        String magazine = magazineTitle == null ? null : run.server.createMagazine(run.server.userByEmail(EMAIL).uid, magazineTitle);
        HostApp.signInSample(run);
        // Lets the work started by sign-in finish before the test goes on.
        run.settle();
        return magazine;
    }

    /** Hands an intent to the app as Android does: to the activity of the app that resolves it. */
    private Activity deliver(Intent intent) {
        // Restricting the package keeps resolution to the app's own activities. The class name
        // then makes the intent explicit.
        intent.setPackage(run.app.getPackageName());
        ResolveInfo info = run.app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing in the app takes " + intent, info);
        intent.setClassName(run.app.getPackageName(), info.activityInfo.name);
        run.start(intent);
        run.settle();
        return run.current();
    }

    private Activity openLink(String link) {
        return deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Presses the first visible view showing this text (or the clickable view holding it). */
    private void tap(View root, String text) {
        View view = Screens.findText(root, text);
        if (view == null) {
            throw new AssertionError("no " + text + " in\n" + AppRun.describe(root));
        }
        // Text often sits in a clickable row, so this climbs to the nearest ancestor with a click
        // listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        run.settle();
    }

    private static List<EditText> edits(View root) {
        List<EditText> out = new ArrayList<>();
        collectEdits(root, out);
        return out;
    }

    private static void collectEdits(View view, List<EditText> out) {
        // Only visible fields are kept, depth-first in layout order. Index 0 and 1 are therefore
        // the first and second fields shown.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            out.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEdits(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The text of the toast shown last. */
    private static String toast() {
        assertNotNull("no toast", ShadowToast.getLatestToast());
        StringBuilder out = new StringBuilder();
        Screens.collect(ShadowToast.getLatestToast().getView(), out);
        return out.toString().trim();
    }

    private static View sheet() {
        // The decor view of the newest dialog, which holds all of its views.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void pressMenu(Activity activity, int id) {
        FLToolbar toolbar = Screens.find(Screens.root(activity), FLToolbar.class);
        // performIdentifierAction returns false when the menu has no item with this id.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        run.settle();
    }

    private static Store.Entry entry(Store.Section magazine, String itemId) {
        for (Store.Entry e : magazine.entries) {
            if (e.itemId.equals(itemId)) {
                return e;
            }
        }
        // Null when the magazine has no entry for the item.
        return null;
    }

    /** The flip button of a story in a topic opens the flip sheet; a caption and a magazine flip it there. */
    @Test
    public void flipItemIntoMagazine() throws Exception {
        String magazine = signedIn("Bike lanes");
        Activity section = openLink("flipboard://showsection/topic%2Fnews");
        assertTrue(String.valueOf(section), section instanceof SectionActivity);
        section.findViewById(R.id.item_post_tablet_flip_button).performClick();
        run.settle();
        EditText caption = section.findViewById(R.id.flip_ui_commentary);
        caption.setText("Forty kilometres of lanes");
        tap(Screens.root(section), "Bike lanes");

        Store.Entry flipped = entry(run.server.section(magazine), "i01");
        // The message lists the magazine's item ids when i01 is missing.
        assertNotNull(run.server.feedItemIds(magazine).toString(), flipped);
        assertEquals("Forty kilometres of lanes", flipped.caption);
        assertEquals("Added to Bike lanes", toast());
    }

    /** A link shared from another app goes to the share screen; the picked magazine gets it. */
    @Test
    public void shareLinkFromAnotherApp() throws Exception {
        String magazine = signedIn("Bike lanes");
        // A build whose config lists PINs asks for one first, however the app is entered.
        PinWrapper pin = new PinWrapper();
        // The config holds the SHA-1 of each PIN, not the PIN itself; 2468 is entered below.
        pin.pin = Util.sha1("2468");
        ReflectionHelpers.setField(ConfigStore.getConfig(), "pins", List.of(pin));
        // The PIN gate takes this first share instead of the share screen.
        Activity gate = deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://cityblog.example/cycling-map"));
        assertTrue(String.valueOf(gate), gate instanceof LaunchActivity);
        ((EditText) gate.findViewById(R.id.pin_input)).setText("2468");
        gate.findViewById(R.id.pin_button).performClick();
        run.settle();
        // Once the PIN is accepted, the same share is delivered again and now reaches the share
        // screen.
        Activity share = deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://cityblog.example/cycling-map"));
        assertTrue(String.valueOf(share), share instanceof ShareActivity);
        tap(Screens.root(share), "Bike lanes");

        List<String> items = run.server.feedItemIds(magazine);
        assertEquals(1, items.size());
        assertEquals("https://cityblog.example/cycling-map", run.server.item(items.get(0)).sourceUrl);
        assertTrue(share.isFinishing());
    }

    /** The magazine's compose menu opens the composer; caption and link are posted into it. */
    @Test
    public void composePost() throws Exception {
        String magazine = signedIn("Bike lanes");
        // feedType=magazine opens the section as a magazine, whose menu has the compose item.
        Activity section = openLink("flipboard://showsection/" + magazine + "?feedType=magazine&title=Bike%20lanes");
        pressMenu(section, R.id.menu_flip_compose);
        Activity composer = run.current();
        assertTrue(String.valueOf(composer), composer instanceof FlipComposeActivity);
        // Field 0 is the caption and field 1 the link, in layout order.
        List<EditText> fields = edits(Screens.root(composer));
        fields.get(0).setText("Worth a read");
        fields.get(1).setText("https://cityblog.example/cycling-map");
        tap(Screens.root(composer), "Done");

        List<String> items = run.server.feedItemIds(magazine);
        assertEquals(1, items.size());
        assertEquals("https://cityblog.example/cycling-map", run.server.item(items.get(0)).sourceUrl);
        assertEquals("Worth a read", entry(run.server.section(magazine), items.get(0)).caption);
        assertTrue(composer.isFinishing());
        assertTrue(String.valueOf(run.current()), run.current() == section);
    }

    /** The magazine's edit menu opens its settings; a new title and the private setting are saved on the server. */
    @Test
    public void editMagazineTitle() throws Exception {
        run = AppRun.withServer();
        String magazine = run.server.createMagazine(run.server.userByEmail(EMAIL).uid, "Bike lanes");
        run.server.section(magazine).category = "Travel";
        HostApp.signInSample(run);
        run.settle();
        Activity section = openLink("flipboard://showsection/" + magazine + "?feedType=magazine&title=Bike%20lanes");
        pressMenu(section, R.id.section_edit_magazine);
        // The curly quotes must match the shown text exactly.
        tap(sheet(), "Edit “Bike lanes”");
        tap(sheet(), "Edit title");
        EditText title = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text);
        assertEquals("Bike lanes", title.getText().toString());
        title.setText("Cycling city");
        tap(sheet(), "OK");

        assertEquals("Cycling city", run.server.section(magazine).title);
        assertEquals("Travel", run.server.section(magazine).category);
        assertEquals("Cycling city", FlipboardManager.getInstance().getUser().findMagazineByRemoteId(magazine).title);

        pressMenu(section, R.id.section_edit_magazine);
        tap(sheet(), "Edit “Cycling city”");
        tap(sheet(), "Privacy");
        android.widget.CompoundButton privacy = sheet().findViewById(R.id.magazine_action_privacy_toggle);
        // The magazine starts public.
        assertTrue(!privacy.isChecked());
        privacy.setChecked(true);
        // Settling lets the privacy change reach the server.
        run.settle();
        assertTrue(run.server.section(magazine).priv);
        assertTrue(!FlipboardManager.getInstance().getUser().findMagazineByRemoteId(magazine).isMagazineVisible());
    }

    /**
     * The profile's create button offers three kinds; a group magazine is made on the
     * server, shown on the profile, and its owner is offered the invite email with the invite link.
     */
    @Test
    public void createGroupMagazineAndInvite() throws Exception {
        signedIn(null);
        run.launch().toHome();
        Activity home = run.current();
        ViewGroup tabs = home.findViewById(R.id.bottom_nav_ui_bottom_nav);
        // Child 4 of the bottom navigation is the profile tab.
        tabs.getChildAt(4).performClick();
        run.settle();
        home.findViewById(R.id.magazine_grid_floating_action_button).performClick();
        run.settle();
        String kinds = Screens.dialogText(ShadowDialog.getLatestDialog());
        assertTrue(kinds, kinds.contains("Pick sources") && kinds.contains("Collect stories"));
        tap(sheet(), "Share in a group");
        Activity form = run.current();
        List<EditText> fields = edits(Screens.root(form));
        fields.get(0).setText("Cyclists");
        fields.get(1).setText("Riders of the city");
        tap(Screens.root(form), "Done");

        assertTrue(String.valueOf(run.current()), run.current() == home);
        List<flipboard.model.Magazine> magazines = FlipboardManager.getInstance().getUser().getAllMagazines();
        // signedIn(null) made no magazine, so the new group is the only one.
        assertEquals(1, magazines.size());
        Store.Section created = run.server.section(magazines.get(0).remoteid);
        assertEquals("Cyclists", created.title);
        assertEquals("Riders of the city", created.description);
        assertEquals(run.server.userByEmail(EMAIL).uid, created.ownerUid);
        assertNotNull(Screens.findText(Screens.root(home), "Cyclists"));

        // The invite email goes out through a chooser, the newest intent sent outside the app.
        Intent chooser = run.external.get(run.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Robin Reader invited you to contribute to “Cyclists”", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = String.valueOf(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // The invite link is a short link on the server under /s/.
        assertTrue(body, body.contains("Accept the invitation: " + run.server.baseUrl() + "/s/"));
    }

    /** What another user's app does: the owner asks for an invite link, and the short link lengthens to the app link. */
    private String inviteLink(long owner, String magazine) throws Exception {
        // The magazine id is a form value, so it is URL-encoded.
        String form = "sectionid=" + URLEncoder.encode(magazine, "UTF-8") + "&createAction=inviteToContribute";
        String shortened = HostApp.read(run.server.baseUrl() + "/v1/social/shortenSection/" + owner, form);
        // The shortening answer's result is the short URL string.
        String shortUrl = JsonParser.parseString(shortened).getAsJsonObject().get("result").getAsString();
        String lengthened = HostApp.read(run.server.baseUrl() + "/v1/social/lengthenURL/" + owner, "url=" + URLEncoder.encode(shortUrl, "UTF-8"));
        // The lengthening answer nests the URL as result.url.
        return JsonParser.parseString(lengthened).getAsJsonObject().getAsJsonObject("result").get("url").getAsString();
    }

    /**
     * An invite link from another magazine's owner, opened in the app, shows the invite sheet
     * after one feed request of the empty magazine; Accept makes the reader a contributor.
     */
    @Test
    public void acceptContributorInvite() throws Exception {
        signedIn(null);
        run.launch().toHome();
        long owner = run.server.createAccount("sam@example.org", "sam-pass", "Sam Owner");
        String magazine = run.server.createMagazine(owner, "Bike lanes");
        Activity section = openLink(inviteLink(owner, magazine));
        assertTrue(String.valueOf(section), section instanceof SectionActivity);
        assertTrue(run.screenText(), run.screenText().contains("Bike lanes"));
        String shown = Screens.dialogText(Screens.dialog());
        assertTrue(shown, shown.contains("Sam Owner invited you to contribute to “Bike lanes”"));
        // Exactly one feed request of the magazine, and no accept yet, before the sheet is
        // answered.
        assertEquals(1, calls("updateFeed", magazine));
        assertEquals(0, calls("acceptContributorInvite", ""));

        tap(sheet(), "Accept");
        long reader = run.server.userByEmail(EMAIL).uid;
        // The reader is the only contributor.
        assertEquals(List.of(reader), run.server.section(magazine).contributors);
        assertEquals(1, calls("acceptContributorInvite", ""));
        List<String> favorites = new ArrayList<>();
        for (Store.Favorite f : run.server.user(reader).favorites) {
            favorites.add(f.sectionId);
        }
        // Accepting also adds the magazine to the reader's favorites.
        assertTrue(favorites.toString(), favorites.contains(magazine));
    }

    /** How many calls of this API method the server took that ask for a section id holding this text. */
    private int calls(String method, String section) {
        int n = 0;
        for (String call : run.server.calls()) {
            // A call is recorded as the method name, a space, then its arguments. An empty section
            // text matches every call of the method.
            if (call.startsWith(method + " ") && call.contains(section)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Posting in a group the reader has not joined asks to join; joining
     * makes the reader a member on the server, and the reader's post goes into the group.
     */
    @Test
    public void joinCommunityGroup() throws Exception {
        signedIn(null);
        Activity group = openLink("flipboard://showsection/community%2Fmakers");
        assertTrue(String.valueOf(group), group instanceof SectionActivity);
        pressMenu(group, R.id.menu_flip_compose);
        // The whole dialog text, one line per text view, buttons included.
        assertEquals("Join Makers to take part in the discussion.\nMAYBE LATER\nJOIN\n", Screens.dialogText(ShadowDialog.getLatestDialog()));
        tap(sheet(), "JOIN");
        View joinSheet = sheet();
        assertEquals("Robin Reader", ((TextView) joinSheet.findViewById(R.id.community_group_join_full_name)).getText().toString());
        joinSheet.findViewById(R.id.community_group_join_button).performClick();
        run.settle();

        long reader = run.server.userByEmail(EMAIL).uid;
        assertTrue(run.server.section("community/makers").members.contains(reader));
        // The app's own copy of the section is marked as joined too.
        assertTrue(FlipboardManager.getInstance().getUser().findSection("community/makers").getMeta().isMember());
        pressMenu(group, R.id.menu_flip_compose);
        Activity composer = run.current();
        assertTrue(String.valueOf(composer), composer instanceof FlipComposeActivity);
        List<EditText> fields = edits(Screens.root(composer));
        fields.get(0).setText("My first board");
        fields.get(1).setText("https://makerspace.example/first-board");
        tap(Screens.root(composer), "Done");
        List<String> items = run.server.feedItemIds("community/makers");
        assertEquals("https://makerspace.example/first-board", run.server.item(items.get(0)).sourceUrl);
        assertEquals("My first board", entry(run.server.section("community/makers"), items.get(0)).caption);
    }

    /** The find-people link lists suggested people; following one is stored on the server. */
    @Test
    public void findPeopleAndFollow() throws Exception {
        signedIn(null);
        Activity people = openLink("flipboard://showfriendfinder");
        View root = Screens.root(people);
        assertNotNull(Screens.findText(root, "Find people to follow"));
        TextView ledger = Screens.findText(root, "The Morning Ledger");
        assertNotNull(AppRun.describe(root), ledger);
        // The row is the grandparent of the title view, so this depends on the row's layout.
        View row = (View) ledger.getParent().getParent();
        row.findViewById(R.id.follow_button_internal).performClick();
        run.settle();

        long reader = run.server.userByEmail(EMAIL).uid;
        assertTrue(run.server.follows(reader, run.server.userByEmail("morningledger").uid));
        // Only the tapped person is followed.
        assertTrue(!run.server.follows(reader, run.server.userByEmail("circuitweekly").uid));
        assertTrue(row.findViewById(R.id.following_button_internal).isShown());
    }

    /**
     * The sign-in link for another service opens its sign-in page; the page (the server's
     * stand-in for the service) sends the app its callback, and the account is attached. The
     * service's section shows its stories, and the search's tab of other services finds them.
     */
    @Test
    public void connectExternalService() throws Exception {
        signedIn(null);
        Activity login = openLink("flipboard://showsignin?service=twitter");
        assertTrue(String.valueOf(login), login instanceof flipboard.activities.ServiceLoginActivity);
        android.webkit.WebView web = Screens.find(Screens.root(login), android.webkit.WebView.class);
        String page = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(run.server.baseUrl() + "/v1/users/services/"));
        // the user signs in on the page: its form sends the name and password, the answer redirects to the app's callback
        HttpURLConnection submit = (HttpURLConnection) new URL(page + "&username=robin_tw&password=tw-pass").openConnection();
        // Redirects are not followed, so the callback stays in the Location header. Reading the
        // header sends the request.
        submit.setInstanceFollowRedirects(false);
        String callback = submit.getHeaderField("Location");
        // Hands the callback to the web view client as the web view would. True means the app took
        // the URL.
        assertTrue(callback, org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        run.settle();

        long reader = run.server.userByEmail(EMAIL).uid;
        assertEquals("robin_tw", run.server.user(reader).accounts.get("twitter").screenname);
        assertEquals("robin_tw", FlipboardManager.getInstance().getUser().getAccountForService("twitter").getName());
        assertTrue(login.isFinishing());
        assertTrue(String.valueOf(run.current()), run.current() instanceof SectionActivity);
        assertNotNull(Screens.findText(Screens.root(run.current()), "robin_tw"));
        assertTrue(run.screenText(), run.screenText().contains("Ferry timetable changes from Monday"));

        Activity search = openLink("flipboard://showsearch?term=ferry");
        ((android.support.v4.view.ViewPager) search.findViewById(R.id.search_result_tab_view_pager)).setCurrentItem(5);
        run.settle();
        String found = run.screenText();
        // The result lists the service, then its posts, then the story.
        assertTrue(found, found.contains("Twitter\nPosts\nFerry timetable changes from Monday"));
    }
}
