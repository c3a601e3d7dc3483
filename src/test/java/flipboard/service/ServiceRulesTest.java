/*
 * Checks rules of the signed-in user and of the app's services under Robolectric. It covers the
 * table of contents with its fixed cover stories, hiding items by muted author, domain and link,
 * WatchedFile's fallback to the bundled asset and its handling of downloaded config, version
 * number comparison, and link handling. Before each test start takes the shared FlipboardManager
 * and its current user, so sections added here stay in that user across tests. Tests that swap
 * state put it back in finally blocks, and several cases build a new User from the same uid to
 * check what was saved.
 */
package flipboard.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import flipboard.activities.SectionActivity;
import flipboard.app.Core;
import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.model.UserState;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The user's table of contents and muting, the config that falls back to the bundled file, the
 * version and PIN checks, and the links that the app opens.
 */
public class ServiceRulesTest extends Core {
    /**
     * Shared instances fetched before each test; the user is the manager's current one, not a new
     * copy.
     */
    private FlipboardManager flipboard;
    private User user;

    @Before
    public void start() throws Exception {
        flipboard = FlipboardManager.getInstance();
        user = flipboard.getUser();
    }

    private static Section section(String remoteId, String title) {
        return new Section(remoteId, "topic", title, "flipboard", null, false);
    }

    private List<String> remoteIds(User user) {
        List<String> ids = new ArrayList<>();
        for (Section section : user.sections) {
            ids.add(section.getRemoteId());
        }
        return ids;
    }

    @Test
    public void tableOfContentsHoldsOneSectionPerRemoteIdAndKeepsItAcrossLoads() {
        Section first = section("topic/toc-one", "One");
        // addSection returns the section the user ends up holding, which is the new one when its
        // remote id is new.
        assertSame(first, user.addSection(first));
        // the same feed with the auth/ prefix is the section the user has
        assertSame(first, user.addSection(section("auth/topic/toc-one", "Again")));
        // Lookup by the auth/ form of the id finds the same section.
        assertSame(first, user.findSection("auth/topic/toc-one"));
        Section last = section("topic/toc-last", "Last");
        // With index -2 and these flags the section ends up last in the list.
        user.addSectionAtIndex(last, -2, true, false, null, null);
        assertSame(last, user.sections.get(user.sections.size() - 1));
        Section library = section("topic/toc-library", "Library");
        // Marked as added by a partner library, so it is left out of the saved table of contents.
        library.setLibrarySection(true);
        user.addSection(library);

        // the cover stories stay first: they can be neither removed nor moved
        Section cover = user.getCoverStoriesSection();
        assertSame(cover, user.sections.get(0));
        assertFalse(user.removeSection(cover));
        // A move out of index 0 and a move into index 0 are both refused.
        assertFalse(user.moveSection(0, 2, false));
        assertFalse(user.moveSection(1, 0, false));

        // a new load of the user reads the table of contents back in its order, without the
        // sections that a partner library added
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<String> expected = new ArrayList<>();
        for (Section section : user.sections) {
            if (!section.isLibrarySection()) {
                expected.add(section.getRemoteId());
            }
        }
        assertTrue(expected.contains("topic/toc-one") && !expected.contains("topic/toc-library"));
        // A new User for the same uid reads back the saved list, which must equal the current
        // order without the library sections.
        assertEquals(expected, remoteIds(new User(user.uid)));

        assertTrue(user.removeSection(first));
        assertNull(user.findSection("topic/toc-one"));
        // Removing a section that is already gone returns false.
        assertFalse(user.removeSection(first));
        // The removal is saved too, so a fresh load no longer has the section.
        assertFalse(remoteIds(new User(user.uid)).contains("topic/toc-one"));
    }

    private static UserState.MutedAuthor author(String service, String id) {
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.serviceName = service;
        author.authorID = id;
        return author;
    }

    private static FeedItem item(String json) {
        return Json.fromJson(json, FeedItem.class);
    }

    @Test
    public void itemsOfMutedAuthorsDomainsAndHiddenLinksAreHidden() {
        UserState saved = user.userState;
        // A new state is swapped in so that the mutes made here do not stay on the shared user;
        // the saved state is put back in finally.
        user.userState = new UserState(0, null);
        try {
            user.muteAuthors(Collections.singletonList(author("flipboard", "13")));
            user.muteSourceDomain("muted.example");
            FeedItem hiddenLink = item("{\"type\":\"post\",\"sourceURL\":\"http://a.example/1\",\"sourceDomain\":\"a.example\"}");
            user.hideItemUrl(hiddenLink);

            // The author matches through the item's service and userid.
            assertTrue(user.isItemHidden(item("{\"type\":\"post\",\"service\":\"flipboard\",\"userid\":\"13\"}")));
            // A muted author among the referredByItems hides the item as well.
            assertTrue(user.isItemHidden(item("{\"type\":\"post\",\"referredByItems\":[{\"type\":\"status\",\"service\":\"flipboard\",\"userid\":\"13\"}]}")));
            assertTrue(user.isItemHidden(item("{\"type\":\"post\",\"sourceDomain\":\"muted.example\"}")));
            assertTrue(user.isItemHidden(item("{\"type\":\"post\",\"sourceURL\":\"http://a.example/1\"}")));
            // A muted domain on the item that refersTo points at hides the wrapper.
            assertTrue(user.isItemHidden(item("{\"type\":\"post\",\"refersTo\":{\"type\":\"post\",\"sourceDomain\":\"muted.example\"}}")));
            // A different userid, and a domain shared only with the hidden link, do not hide the
            // item, because the link is hidden by its URL and not by its domain.
            assertFalse(user.isItemHidden(item("{\"type\":\"post\",\"service\":\"flipboard\",\"userid\":\"14\",\"sourceDomain\":\"a.example\"}")));

            // a group is hidden only when every one of its items is
            String muted = "{\"type\":\"post\",\"sourceDomain\":\"muted.example\"}";
            assertTrue(user.isItemHidden(item("{\"type\":\"group\",\"items\":[" + muted + "," + muted + "]}")));
            assertFalse(user.isItemHidden(item("{\"type\":\"group\",\"items\":[" + muted + ",{\"type\":\"post\"}]}")));

            // Unmuting the author lifts the hiding at once.
            user.unmuteAuthors(Collections.singletonList(author("flipboard", "13")));
            assertFalse(user.isItemHidden(item("{\"type\":\"post\",\"service\":\"flipboard\",\"userid\":\"13\"}")));
        } finally {
            user.userState = saved;
        }
    }

    private static byte[] asset(String path) throws IOException {
        try (InputStream in = FlipboardManager.getInstance().getAssets().open(path)) {
            // Reads the whole asset into bytes, to compare with what the watched file serves.
            return okio.Okio.buffer(okio.Okio.source(in)).readByteArray();
        }
    }

    @Test
    public void watchedFileFallsBackToTheBundledCopyWhenTheDownloadIsBad() throws Exception {
        assertEquals("https://app.example/legal/terms", ConfigStore.getConfig().getTermsOfUseURLString());

        WatchedFile services = flipboard.getWatchedFile("services.json");
        File local = services.getLocalFile();
        try (FileOutputStream out = new FileOutputStream(local)) {
            // Writes a broken local copy that the listener below will reject.
            out.write("{broken".getBytes(StandardCharsets.UTF_8));
        }
        // the copy is there: the file is ready for its listeners
        services.reload();
        List<String> errors = new ArrayList<>();
        WatchedFile.FileListener parser = new WatchedFile.FileListener() {
            @Override
            public void onData(String filename, byte[] bytes, boolean fresh) throws IOException {
                // Rejects the broken copy, whose second byte is b, and any data that does not
                // start with {.
                if (bytes[0] != '{' || bytes[1] == 'b') {
                    throw new IOException("bad " + filename);
                }
            }

            @Override
            public void onError(String s) {
                errors.add(s);
            }

            @Override
            public void onMaintenance(String reason) {
            }
        };
        // Adding the listener delivers the ready data to it; the IOException it throws makes the
        // file drop its local copy.
        services.addListener(parser);
        services.removeListener(parser);
        // The bad copy is deleted, the bundled bytes are served in its place, and onError is not
        // called.
        assertFalse(local.exists());
        assertArrayEquals(asset("config/services.json"), services.readBytes());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void downloadedConfigTakesTheDevicesIdiomAndItsPinsGuardTheApp() throws Exception {
        WatchedFile config = flipboard.getWatchedFile("config.json");
        // Top-level values apply to every device, the entry under this device's idiom overrides
        // them, and the other idiom is not used; the pin is stored as the SHA-1 of 2468.
        String idioms = "{\"TermsOfUseURLString\":\"https://all\",\"Pins\":[{\"pin\":\"" + Util.sha1("2468") + "\"}],"
                + "\"idioms\":{\"" + flipboard.getDeviceType() + "\":{\"TermsOfUseURLString\":\"https://this-device\"},"
                + "\"other\":{\"TermsOfUseURLString\":\"https://other\"}}}";
        // Before the download any PIN passes, here 0000.
        assertTrue(flipboard.isValid("0000"));
        try {
            // A 200 response is saved along with its Last-Modified and Etag, and the Etag becomes
            // the first cache header.
            assertTrue(WatchedFile.saveResponse(200, ResponseBody.create(MediaType.parse("application/json"), idioms),
                    Headers.of("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT", "Etag", "v2"), config));
            assertEquals("v2", config.getCacheHeaders().first);
            // notifyReady makes the saved config take effect in ConfigStore.
            config.notifyReady();

            assertEquals("https://this-device", ConfigStore.getConfig().getTermsOfUseURLString());
            // 2468 hashes to the stored pin, and 2469 does not.
            assertTrue(flipboard.isValid("2468"));
            assertFalse(flipboard.isValid("2469"));

            // a 304 keeps the copy and is an answer, which makes the file ready again
            assertTrue(WatchedFile.saveResponse(304, null, Headers.of(), config));
            assertTrue(config.getLocalFile().exists());
        } finally {
            // Deleting the copy and notifying again brings back the bundled config, so later tests
            // see the defaults.
            config.getLocalFile().delete();
            config.notifyReady();
        }
        assertEquals("https://app.example/legal/terms", ConfigStore.getConfig().getTermsOfUseURLString());
        // With the bundled config back there is no pin check, so 2469 passes again.
        assertTrue(flipboard.isValid("2469"));
    }

    @Test
    public void versionNumbersCompareByTheirParts() {
        // A suffix after a part, such as -beta3, is ignored.
        assertEquals(flipboard.parseVersionNumber("4.2.10"), flipboard.parseVersionNumber("4.2.10-beta3"));
        assertTrue(flipboard.parseVersionNumber("4.2.10") > flipboard.parseVersionNumber("4.2.9"));
        // Parts compare as numbers, so 10 beats 9 and 4.10 beats 4.9.999.
        assertTrue(flipboard.parseVersionNumber("4.10") > flipboard.parseVersionNumber("4.9.999"));
        // A higher first part wins whatever follows it.
        assertTrue(flipboard.parseVersionNumber("5") > flipboard.parseVersionNumber("4.999.999.999"));
        // Only four parts count, so a fifth changes nothing.
        assertEquals(flipboard.parseVersionNumber("1.2.3.4"), flipboard.parseVersionNumber("1.2.3.4.5"));
    }

    @Test
    public void linksOpenTheirSections() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The encoded path topic%2Flinked is decoded to the section id, and the title query
        // becomes the section's title.
        assertTrue(FlipboardUrlHandler.handleUrl(activity, Uri.parse("flipboard://showSection/topic%2Flinked?title=Linked"), "test", null));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("topic/linked", opened.getStringExtra("sid"));
        // Handling the link also adds the section to the user.
        assertEquals("Linked", user.findSection("topic/linked").getTitle());

        // a query in the section path is asked for with the section, which keeps the plain id
        assertTrue(FlipboardUrlHandler.handleUrl(activity, Uri.parse("flipboard://showSection/topic%2Fquery%3Fq%3Dx"), "test", null));
        Section queried = user.findSection("topic/query");
        // The local remote id keeps the query, while the opened screen gets topic/query.
        assertEquals("topic/query?q=x", queried.getLocalRemoteId());
        assertEquals("topic/query", Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("sid"));

        // a web link to the service is resolved by the server
        String web = "https://flipboard.com/@someone/a-magazine";
        assertTrue(FlipboardUrlHandler.handleUrl(activity, Uri.parse(web), "test", null));
        // The screen opens with a resolve section id built from the encoded URL.
        assertEquals("resolve/flipboard/url/" + HttpUtil.encode(web),
                Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("sid"));

        // An empty section path, an unknown action, a link to another host and a mailto scheme are
        // each refused.
        assertFalse(FlipboardUrlHandler.handleUrl(activity, Uri.parse("flipboard://showSection/"), "test", null));
        assertFalse(FlipboardUrlHandler.handleUrl(activity, Uri.parse("flipboard://noSuchAction/x"), "test", null));
        assertFalse(FlipboardUrlHandler.handleUrl(activity, Uri.parse("https://elsewhere.example/page"), "test", null));
        assertFalse(FlipboardUrlHandler.handleUrl(activity, Uri.parse("mailto:someone@example.com"), "test", null));
        // None of the refused links started a screen.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // The refused links leave in place the sections that the earlier links added.
        assertNotNull(user.findSection("topic/linked"));
    }
}
