/*
 * Checks FeedItem rules that are computed from parsed JSON: ad kinds, the primary and original
 * item, the album image and equality. It also checks the muting of authors in UserState. Every
 * item is built from inline JSON through Json.fromJson, after Json.init has run once for the
 * class. The muting test chains its calls on one UserState, so each assertion depends on the state
 * that the earlier calls left.
 */
package flipboard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import flipboard.json.Json;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The item rules that the section pages read, and the muted-author rules of the user state. */
public class ModelRulesTest {

    @BeforeClass
    public static void init() {
        Json.init(TocSection.class, UserState.Data.class, UserState.MutedAuthor.class);
    }

    private static FeedItem item(String json) {
        return Json.fromJson(json, FeedItem.class);
    }

    @Test
    public void adKindsFollowTheirTypeSizesAndReferences() {
        // Full bleed needs type mraid-adx with a 1x1 size first in dfp_ad_sizes; the same sizes in
        // the other order, or a 1x1 size under type mraid, do not count.
        assertTrue(item("{\"type\":\"mraid-adx\",\"dfp_ad_sizes\":[{\"width\":1,\"height\":1},{\"width\":300,\"height\":250}]}").isMraidAdxFullBleed());
        assertFalse(item("{\"type\":\"mraid-adx\",\"dfp_ad_sizes\":[{\"width\":300,\"height\":250},{\"width\":1,\"height\":1}]}").isMraidAdxFullBleed());
        assertFalse(item("{\"type\":\"mraid\",\"dfp_ad_sizes\":[{\"width\":1,\"height\":1}]}").isMraidAdxFullBleed());

        // a wrapper is shown in a web view when what it refers to is
        assertTrue(item("{\"type\":\"post\",\"refersTo\":{\"type\":\"post\",\"refersTo\":{\"type\":\"native-adx\"}}}").isAdWithWebView());
        assertFalse(item("{\"type\":\"post\",\"refersTo\":{\"type\":\"post\"}}").isAdWithWebView());

        assertTrue(item("{\"type\":\"promotedVideo\"}").isVideoAd());
        // A VAST object makes a post a video ad, while the type video on its own does not.
        assertTrue(item("{\"type\":\"post\",\"VAST\":{\"Ad\":{}}}").isVideoAd());
        assertFalse(item("{\"type\":\"video\"}").isVideoAd());
    }

    @Test
    public void primaryItemSkipsCommentsAndOriginalFollowsFlips() {
        FeedItem shared = item("{\"type\":\"post\",\"id\":\"s\",\"referredByItems\":[{\"type\":\"comment\",\"id\":\"c\"},{\"type\":\"status\",\"id\":\"r\"}]}");
        // The first referring item that is not a comment is taken, here the status r after the
        // comment c.
        assertEquals("r", shared.getPrimaryItem().getId());
        FeedItem commented = item("{\"type\":\"post\",\"referredByItems\":[{\"type\":\"comment\"}]}");
        // When only comments refer to it, the item is its own primary item.
        assertSame(commented, commented.getPrimaryItem());

        FeedItem flipped = item("{\"type\":\"post\",\"id\":\"1\",\"original\":{\"type\":\"post\",\"id\":\"2\",\"originalFlip\":{\"type\":\"post\",\"id\":\"3\"}}}");
        // The chain goes from 1 through original 2 to its originalFlip 3, and both links are
        // followed, so the id is 3.
        assertEquals("3", flipped.findOriginal().getId());
    }

    @Test
    public void albumShowsTheFirstValidImageOfItsChildren() {
        FeedItem album = item("{\"type\":\"album\",\"items\":["
                + "{\"type\":\"image\"},"
                + "{\"type\":\"image\",\"image\":{\"smallURL\":\" \"}},"
                + "{\"type\":\"image\",\"image\":{\"mediumURL\":\"http://img/2.jpg\"}},"
                + "{\"type\":\"image\",\"image\":{\"mediumURL\":\"http://img/3.jpg\"}}]}");
        // The first child has no image and the second has only a blank small URL, so both are
        // skipped, and the third child's image is taken before the fourth.
        assertEquals("http://img/2.jpg", album.getAvailableImage().getMediumURL());
        // a group does not take its children's images as its own
        FeedItem group = item("{\"type\":\"group\",\"items\":[{\"type\":\"image\",\"image\":{\"mediumURL\":\"http://img/2.jpg\"}}]}");
        assertEquals(null, group.getAvailableImage());
    }

    @Test
    public void itemsAreTheSameOnlyWithTheSameIdAndHash() {
        FeedItem a = item("{\"type\":\"post\",\"id\":\"x\",\"hashCode\":7}");
        // The type takes no part in equality; the id and hashCode decide it.
        assertEquals(a, item("{\"id\":\"x\",\"hashCode\":7}"));
        assertNotEquals(a, item("{\"type\":\"post\",\"id\":\"x\",\"hashCode\":8}"));
        assertNotEquals(a, item("{\"type\":\"post\",\"id\":\"y\",\"hashCode\":7}"));
    }

    /**
     * Sets the service, id and username directly, and any of them may be null so that the rules
     * can be checked on missing parts.
     */
    private static UserState.MutedAuthor author(String service, String id, String username) {
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.serviceName = service;
        author.authorID = id;
        author.authorUsername = username;
        return author;
    }

    @Test
    public void mutedAuthorsMatchByServiceAndIdOrUsername() {
        // Starts from a new state so that the counts below come only from this test's calls.
        UserState state = new UserState(1, null);
        assertTrue(state.muteAuthors(Arrays.asList(author("flipboard", "42", null), author("twitter", null, "Some One"))));
        // an author without a service, or with neither id nor username, is not muted
        assertFalse(state.muteAuthors(Arrays.asList(author(null, "7", null), author("flipboard", null, null))));
        // muting the same author again adds nothing, and the unsaved change stays marked
        assertFalse(state.muteAuthors(Collections.singletonList(author("flip board", "42", "other"))));
        // The flag stays set from the first successful mute, so a call that adds nothing does not
        // clear it.
        assertTrue(state.modified);
        // Only the two authors from the first call are stored; the rejected ones and the duplicate
        // are not.
        assertEquals(2, state.state.data.getMutedAuthors().size());

        // A match by service and id ignores the username.
        assertTrue(state.isAuthorMuted(author("flipboard", "42", "anyone")));
        // Usernames compare without their spaces, so SomeOne matches the stored Some One whatever
        // the id.
        assertTrue(state.isAuthorMuted(author("twitter", "99", "SomeOne")));
        // The same id under another service is not a match.
        assertFalse(state.isAuthorMuted(author("twitter", "42", null)));
        assertFalse(state.isAuthorMuted(author("flipboard", "43", null)));

        // Unmuting by service and id removes the flipboard author and leaves the twitter one in
        // place.
        assertTrue(state.unmuteAuthors(Collections.singletonList(author("flipboard", "42", null))));
        assertFalse(state.isAuthorMuted(author("flipboard", "42", null)));
        assertTrue(state.isAuthorMuted(author("twitter", null, "Some One")));
    }
}
