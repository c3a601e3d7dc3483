/*
 * Checks the JSON layer against small inline inputs. It covers a line iterator that turns a UTF-8
 * byte stream into one FeedItem per line, object mapping that keeps keys a class does not declare
 * through a write and read cycle, and list parsing of broken input. Json.init registers three
 * model classes once, before any test here parses.
 */
package flipboard.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import flipboard.model.UserState;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The feed stream's line parsing and the holders that keep unknown keys (the saved table of contents). */
public class JsonRulesTest {

    @BeforeClass
    public static void init() {
        // Runs once for the whole class, so every test below depends on this registration having
        // happened first.
        Json.init(TocSection.class, UserState.Data.class, UserState.MutedAuthor.class);
    }

    private static LineIterator<FeedItem> stream(String text) {
        // Encodes the text as UTF-8 bytes so the iterator reads a stream in which each newline
        // ends one record.
        return Json.lineIterator(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), FeedItem.class);
    }

    @Test
    public void feedStreamGivesOneItemPerLineAndNullForAMalformedOne() {
        LineIterator<FeedItem> lines = stream(
                "{\"type\":\"metadata\",\"sectionID\":\"topic/news\",\"section\":{\"remoteid\":\"topic/news\",\"title\":\"News\"}}\n"
                + "{\"type\":\"post\",\"id\":\"a\",\"sectionID\":\"topic/news\",\"nextPageKey\":\"p2\"}\n"
                + "{\"type\":\"post\",\"id\":\n"
                + "{\"type\":\"metadata\",\"EOS\":true,\"neverLoadMore\":true}\n");
        // Drains the iterator into a list, where a line that fails to parse becomes a null entry,
        // so four lines give four positions.
        List<FeedItem> items = SequencesKtKt.toList(lines);

        assertEquals(4, items.size());
        FeedItem meta = items.get(0);
        assertEquals("News", meta.getSection().title);
        // The first metadata line has no EOS key, so the flag reads false.
        assertFalse(meta.getEOS());
        assertEquals("p2", items.get(1).getNextPageKey());
        assertEquals("topic/news", items.get(1).getSectionID());
        // a line that does not parse is skipped by the consumer, the stream goes on after it
        assertNull(items.get(2));
        FeedItem end = items.get(3);
        assertTrue(end.getEOS());
        assertTrue(end.getNeverLoadMore());
    }

    @Test
    public void holderKeepsUnknownKeysAndTheCurrentFieldValueWins() {
        // The color, big and nested keys have no matching field in TocSection, so they are
        // expected in the unknown-elements map.
        TocSection toc = Json.fromJson("{\"remoteid\":\"topic/x\",\"title\":\"Old\",\"color\":\"red\","
                + "\"big\":12345678901234567890,\"nested\":{\"n\":[1,2.5]}}", TocSection.class);
        assertEquals("topic/x", toc.getRemoteid());
        toc.setTitle("New");

        // Writes to bytes and parses them again, so the check covers both writing the kept keys
        // and reading them back; the title set on the object replaces the parsed Old.
        TocSection back = Json.fromBytes(Json.toJsonBytes(toc), TocSection.class);
        assertEquals("New", back.getTitle());
        Map<String, Object> more = back.getUnknownElements();
        assertEquals("red", more.get("color"));
        // numbers in kept keys are not turned into doubles, so long ids survive the round trip
        assertEquals(new BigInteger("12345678901234567890"), more.get("big"));
        // The nested object comes back as a map and its array as a list, with 1 kept as an integer
        // next to 2.5.
        assertEquals("[1, 2.5]", ((Map<?, ?>) more.get("nested")).get("n").toString());
    }

    @Test
    public void malformedListGivesAnEmptyList() {
        // An unterminated array yields an empty list rather than an exception or null.
        List<TocSection> list = Json.fromJsonList("[{", new TypeReference<List<TocSection>>() { });
        assertTrue(list.isEmpty());
    }
}
