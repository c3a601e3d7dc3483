package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import flipboard.app.Core;
import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A section's refresh and paging through the feed stream: what the stream's meta items, items and end marker do to it. */
public class FeedRulesTest extends Core {
    private static final String FEED = "/v1/users/updateFeed/";

    private static Section section(String remoteId) {
        return new Section(remoteId, "topic", "News", "flipboard", null, false);
    }

    private static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    /**
     * Runs the update and waits until it has ended: the end the screens wait for, then the
     * section no longer marked as updating. Returns the messages the section sent.
     */
    private static List<Object> await(Section section, Runnable update) throws InterruptedException {
        List<Object> messages = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch ended = new CountDownLatch(1);
        section.addObserver((src, message, arg) -> {
            messages.add(message);
            if (message == Section.Message.IN_PROGRESS && Boolean.FALSE.equals(arg) && messages.contains(Section.Message.END_UPDATE)) {
                ended.countDown();
            }
        });
        update.run();
        assertTrue("update ended", ended.await(20, TimeUnit.SECONDS));
        return messages;
    }

    /** The feed requests for this section. */
    private static List<String> asked(Section section) {
        List<String> asked = new ArrayList<>();
        for (String request : Core.asked(FEED)) {
            if (request.contains("sections=" + section.getRemoteId().replace("/", "%2F") + "&")) {
                asked.add(request);
            }
        }
        return asked;
    }

    private static List<String> ids(Section section) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : section.getItems()) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void refreshTakesTheStreamsItemsMetaAndSidebarUntilTheEndMarker() throws Exception {
        Section section = section("topic/news");
        section.setItems(Collections.singletonList(Json.fromJson("{\"type\":\"post\",\"id\":\"old\",\"hashCode\":5}", FeedItem.class)));
        Core.answer(FEED, lines(
                "{\"type\":\"metadata\",\"sectionID\":\"topic/news\",\"section\":{\"remoteid\":\"topic/news\",\"title\":\"News\",\"partnerId\":\"p1\",\"mastheadLogoLight\":{\"mediumURL\":\"http://logo\"}}}",
                "{\"type\":\"post\",\"id\":\"a\",\"sectionID\":\"topic/news\",\"excerptText\":\"  \"}",
                "{\"type\":\"post\",\"id\":",
                "{\"type\":\"sidebar\",\"sectionID\":\"topic/news\",\"groupId\":\"g1\",\"title\":\"More\",\"items\":[{\"type\":\"post\",\"id\":\"s1\"}]}",
                "{\"type\":\"post\",\"id\":\"b\",\"sectionID\":\"topic/other\"}",
                "{\"id\":\"old\",\"sectionID\":\"topic/news\"}",
                "{\"id\":\"n\",\"sectionID\":\"topic/news\"}",
                "{\"type\":\"group\",\"id\":\"g\",\"sectionID\":\"topic/news\",\"items\":[{\"type\":\"post\",\"id\":\"g-1\"},null]}",
                "{\"type\":\"post\",\"id\":\"c\",\"sectionID\":\"topic/news\",\"nextPageKey\":\"p2\"}",
                "{\"type\":\"metadata\",\"sectionID\":\"topic/news\",\"EOS\":true}"));

        await(section, () -> assertTrue(FeedUpdater.refreshSection(section, false)));

        // the stream's items replace the old ones: an item with only an id stands for the one the
        // section holds, and items of other sections, a broken line and an unknown id are left out
        assertEquals(Arrays.asList("a", "old", "g", "c"), ids(section));
        assertNull(section.getItems().get(0).getExcerptText());
        assertEquals(1, section.getItems().get(2).getItems().size());
        assertEquals("p2", section.getPageKey());
        assertTrue(section.canLoadMore());
        assertEquals("p1", section.getPartnerId());
        assertTrue(section.isHeaderOnly());
        List<SidebarGroup> sidebar = section.getSidebarGroups();
        assertEquals(1, sidebar.size());
        assertEquals("g1", sidebar.get(0).groupId);
        assertFalse(section.isUpdating());
        // the request names the items the section has, which the server may send back as ids only
        assertEquals(1, asked(section).size());
        assertTrue(asked(section).get(0).endsWith("\nitem=old5"));
    }

    @Test
    public void loadMoreAddsThePageAfterTheItemsAndStopsAtTheEndOfTheFeed() throws Exception {
        Section section = section("topic/paged");
        FeedItem first = Json.fromJson("{\"type\":\"post\",\"id\":\"a\",\"nextPageKey\":\"k/2\"}", FeedItem.class);
        section.setItems(Collections.singletonList(first));
        Core.answer(FEED, lines(
                "{\"type\":\"post\",\"id\":\"b\",\"sectionID\":\"topic/paged\"}",
                "{\"type\":\"post\",\"id\":\"c\",\"sectionID\":\"topic/paged\"}",
                "{\"type\":\"metadata\",\"sectionID\":\"topic/paged\",\"EOS\":true,\"neverLoadMore\":true}"));

        await(section, () -> FeedUpdater.loadMore(section));

        assertEquals(Arrays.asList("a", "b", "c"), ids(section));
        assertTrue(asked(section).get(0).contains("pageKey=k%2F2"));
        assertFalse(section.canLoadMore());

        // at the end of the feed no further page is asked for, and the section is not marked as updating
        List<Object> started = new ArrayList<>();
        section.addObserver((src, message, arg) -> {
            if (message == Section.Message.IN_PROGRESS && Boolean.TRUE.equals(arg)) {
                started.add(arg);
            }
        });
        FeedUpdater.loadMore(section, "k3");
        assertTrue(started.isEmpty());
        assertEquals(1, asked(section).size());
    }

    @Test
    public void endMarkerActionsAskForARefreshOrASignIn() throws Exception {
        Section section = section("topic/stale");
        section.setItems(Collections.singletonList(Json.fromJson("{\"type\":\"post\",\"id\":\"old\",\"nextPageKey\":\"k\"}", FeedItem.class)));
        Core.answer(FEED, lines(
                "{\"type\":\"post\",\"id\":\"new\",\"sectionID\":\"topic/stale\"}",
                "{\"type\":\"metadata\",\"sectionID\":\"topic/stale\",\"EOS\":true,\"action\":\"refresh\"}"));
        await(section, () -> FeedUpdater.loadMore(section));
        // the page is not taken, and no further page is asked for until the section is refreshed
        assertEquals(Collections.singletonList("old"), ids(section));
        assertTrue(section.isRefreshRequired());
        FeedUpdater.loadMore(section);
        assertEquals(1, asked(section).size());

        Core.answer(FEED, lines(
                "{\"type\":\"post\",\"id\":\"new\",\"sectionID\":\"topic/stale\"}",
                "{\"type\":\"metadata\",\"sectionID\":\"topic/stale\",\"EOS\":true,\"action\":\"relogin\",\"service\":\"twitter\"}"));
        List<Object> messages = await(section, () -> FeedUpdater.refreshSection(section, false));
        assertTrue(section.getItems().isEmpty());
        assertFalse(section.isRefreshRequired());
        assertTrue(messages.contains(Section.Message.RELOGIN));
        // with no screen to ask on (an earlier test's screen is let go), no sign-in is left
        // pending, so a later expiry still asks
        FlipboardManager flipboard = FlipboardManager.getInstance();
        if (flipboard.getCurrentActivity() != null) {
            flipboard.onActivityStopped(flipboard.getCurrentActivity());
        }
        flipboard.setHasAlternateFlow(false);
        AlertDialogs.INSTANCE.showReloginAlert("twitter");
        assertFalse(flipboard.getHasAlternateFlow());
    }

    @Test
    public void sectionsMadeOnTheClientOrBeingUpdatedAreNotRefreshed() {
        FeedItem item = Json.fromJson("{\"type\":\"post\",\"id\":\"x\",\"title\":\"T\"}", FeedItem.class);
        assertFalse(FeedUpdater.refreshSection(new Section(item), false));
        Section busy = section("topic/busy");
        busy.setUpdatingState(true);
        assertFalse(FeedUpdater.refreshSection(busy, false));
        assertTrue(asked(busy).isEmpty());
    }
}
