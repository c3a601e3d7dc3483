/*
 * Drives the partner-library feed path under Robolectric. LibraryFeedResolver maps a category, a
 * locale and a content type to a section id through the feeds file, and MessengerService answers
 * update requests that arrive as Android messages. Before each test the feeds file is served
 * through Core.answer and refreshed until it is ready, so every lookup sees the same three
 * mappings. Requests go out through send to the bound service, and replies come back to the client
 * messenger's handler on the main looper, which the test must idle for them to arrive.
 */
package flipboard.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import flipboard.app.Core;
import flipboard.service.ConfigStore;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.WatchedFile;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The partner library's feeds: the key that names a feed, and the replies of the messenger service. */
public class LibraryRulesTest extends Core {
    /**
     * Collects every reply the service sends back; the tests search it by responseKey and
     * errorMessage.
     */
    private final List<Bundle> replies = new CopyOnWriteArrayList<>();
    /**
     * Each reply's data is copied into a new Bundle, since Android may recycle a Message and its
     * data once it has been handled.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(new Bundle(message.getData()))));

    @Before
    public void start() throws Exception {
        // the feeds file as the server sends it
        Core.answer("/v1/static/" + LibraryFeedResolver.FEEDS_FILE,
                "{\"abc_us_audio\":\"topic/abc-audio\",\"abc_unknown_text\":\"topic/abc-text\",\"abc_fr_text\":\"topic/abc-fr\"}");
        // A refresh is requested and then run, and the test waits until the file reports ready, so
        // getSectionId reads the served mapping.
        WatchedFile feeds = FlipboardManager.getInstance().getWatchedFile(LibraryFeedResolver.FEEDS_FILE);
        feeds.requestRefresh();
        feeds.refresh();
        await(feeds::isReady);
    }

    @Test
    public void feedKeyIsCategoryCountryAndContentType() {
        // The en_US locale with AUDIO finds the key abc_us_audio, so the lookup does not depend on
        // the case of the country or the type.
        assertEquals("topic/abc-audio", LibraryFeedResolver.getSectionId("abc", new Locale("en", "US"), FLFeedItemContentProvider.ContentType.AUDIO));
        // A locale with no country uses the unknown entry.
        assertEquals("topic/abc-text", LibraryFeedResolver.getSectionId("abc", new Locale("en"), FLFeedItemContentProvider.ContentType.TEXT));
        assertEquals("topic/abc-fr", LibraryFeedResolver.getSectionId("abc", Locale.FRANCE, FLFeedItemContentProvider.ContentType.TEXT));
        // With no abc_us_text entry the result is null; a known country does not fall back to the
        // unknown entry.
        assertNull(LibraryFeedResolver.getSectionId("abc", new Locale("en", "US"), FLFeedItemContentProvider.ContentType.TEXT));
        // An empty category or a null locale gives null.
        assertNull(LibraryFeedResolver.getSectionId("", new Locale("en", "US"), FLFeedItemContentProvider.ContentType.AUDIO));
        assertNull(LibraryFeedResolver.getSectionId("abc", null, FLFeedItemContentProvider.ContentType.AUDIO));
    }

    private Messenger bind() {
        // Builds and creates the service, then binds it directly to get its messenger.
        MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        Bundle app = new Bundle();
        app.putString("AppPackageName", "com.partner.app");
        app.putString("LibraryVersion", "2");
        // Message 1 registers the client with its package name and library version, and the
        // package name later shows up as apic in the feed request.
        send(messenger, 1, app);
        return messenger;
    }

    private void send(Messenger messenger, int what, Bundle data) {
        Message message = Message.obtain(null, what);
        // The client messenger set here is where the service sends its answers.
        message.replyTo = client;
        message.setData(data);
        try {
            messenger.send(message);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        // Runs what the send posted to the main looper, so the service has handled the message
        // before this returns.
        ShadowLooper.idleMainLooper();
    }

    private static Bundle update(String country, String contentType) {
        Bundle data = new Bundle();
        // The token t1 is passed on as apit in the feed request.
        data.putString("token", "t1");
        data.putString("categoryId", "abc");
        data.putString("language", "en");
        data.putString("country", country);
        data.putString("contentType", contentType);
        return data;
    }

    /**
     * Lets the main looper run while the update runs on the app's background threads, until the
     * client has a reply to the request with this key (and this error, when given).
     */
    private Bundle awaitReply(String responseKey, String error) throws InterruptedException {
        // Polls up to 400 times at 50 ms each, about 20 seconds, before failing.
        for (int i = 0; i < 400; i++) {
            for (Bundle reply : replies) {
                if (responseKey.equals(reply.getString("responseKey")) && (error == null || error.equals(reply.getString("errorMessage")))) {
                    return reply;
                }
            }
            Thread.sleep(50);
            // Idling after each wait delivers the replies that background work posted to the main
            // looper.
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no reply " + responseKey + " " + error + " in " + replies);
    }

    private long timeouts() {
        return replies.stream().filter(reply -> "TIMEOUT".equals(reply.getString("errorMessage"))).count();
    }

    private static void idleForTheTimeout() {
        // Advances the main looper's clock by the configured timeout, so delayed timeout replies
        // fire without any real waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConfigStore.getConfig().getFeedFetchLibraryTimeoutInterval()));
    }

    @Test
    public void updateOfAFeedTheLibraryMapsRefreshesItAsALibrarySection() throws Exception {
        Core.answer("/v1/users/updateFeed/", "{\"type\":\"post\",\"id\":\"i1\",\"sectionID\":\"topic/abc-audio\"}\n"
                + "{\"type\":\"metadata\",\"sectionID\":\"topic/abc-audio\",\"EOS\":true}\n");
        // Message 3 asks for an update for category abc, country US and type AUDIO, whose reply
        // key is abc_US_AUDIO.
        send(bind(), 3, update("US", "AUDIO"));

        assertTrue(awaitReply("abc_US_AUDIO", null).getBoolean("result"));
        Section section = FlipboardManager.getInstance().getUser().findSection("topic/abc-audio");
        // The section found by the resolved id is marked as a library section.
        assertTrue(section.isLibrarySection());
        assertEquals("i1", section.getItems().get(0).getId());
        String asked = Core.asked("/v1/users/updateFeed/").get(0);
        // The request carries the registered package as apic and the token as apit.
        assertTrue(asked, asked.contains("apic=com.partner.app") && asked.contains("apit=t1"));
    }

    @Test
    public void failuresAreRepliedWithTheirReason() throws Exception {
        // One bound service is used for the whole test, so the timeout checks see the registration
        // that the earlier sends left.
        Messenger service = bind();
        // no feed for the key
        send(service, 3, update("US", "TEXT"));
        // abc_US_TEXT has no mapping, so the reply has a false result and gives a reason.
        Bundle unknown = awaitReply("abc_US_TEXT", null);
        assertFalse(unknown.getBoolean("result"));
        assertNotNull(unknown.getString("errorMessage"));

        // the server asks for a sign-in
        Core.answer("/v1/users/updateFeed/", "{\"type\":\"metadata\",\"sectionID\":\"topic/abc-fr\",\"EOS\":true,\"action\":\"relogin\"}\n");
        send(service, 3, update("FR", "TEXT"));
        // An end marker with the relogin action is answered with RELOGIN.
        assertFalse(awaitReply("abc_FR_TEXT", "RELOGIN").getBoolean("result"));

        // a registered client is told when the configured time has passed, one that left is not
        idleForTheTimeout();
        // Once the timeout interval has passed, the registered client also gets a TIMEOUT reply
        // for the same key.
        assertFalse(awaitReply("abc_FR_TEXT", "TIMEOUT").getBoolean("result"));
        send(service, 3, update("US", "AUDIO"));
        // Message 2 unregisters the client.
        send(service, 2, new Bundle());
        long timeouts = timeouts();
        try {
            idleForTheTimeout();
            // The count must not grow after the client has left, even though the AUDIO update is
            // still pending.
            assertEquals(timeouts, timeouts());
        } finally {
            // the last client leaving pauses the network, as the app does in the background
            FlipboardManager.getInstance().getNetworkManager().resumeNetworking();
        }
    }
}
