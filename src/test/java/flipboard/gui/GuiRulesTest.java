/*
 * Checks the limits of the first-run topic picker and of the home carousel favorites against
 * canned server answers: Core.answer sets the reply for an API path and Core.asked returns the
 * requests recorded for it. The picker test drives the real activity through its list and continue
 * button, then reads the favorites request it sent. The favorites test calls FavoritesRepository
 * directly and checks which error type each refusal becomes and which version each request
 * carries.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.activities.TopicPickerActivity;
import flipboard.app.Core;
import flipboard.core.R;
import flipboard.io.FavoritesRepository;
import flipboard.service.FlipboardManager;
import flipboard.service.MaxFavoritesReachedException;
import flipboard.service.Section;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The limits of the first-run topic picker and of the favorites on the home carousel. */
public class GuiRulesTest extends Core {
    private static final String FAVORITES = "/v1/userstate/addCarouselFavorites/";

    /**
     * Clicks the row at this adapter position. It scrolls first and idles the main looper so the
     * row gets laid out, then searches only the attached children, because an offscreen position
     * has no view to click.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) == position) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Reached when the position has no laid-out child even after scrolling, so the test fails
        // here instead of silently not tapping.
        throw new AssertionError("row " + position + " is not shown");
    }

    @Test
    public void topicPickerNeedsThreeTopicsAndFavoritesTheFirstFive() throws Exception {
        StringBuilder topics = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            topics.append(i > 1 ? "," : "").append("{\"remoteid\":\"topic/pick").append(i).append("\",\"title\":\"Pick ").append(i).append("\"}");
        }
        Core.answer("/v1/flipboard/recommendBoards/", "{\"editorialResults\":[" + topics + "]}");
        Core.answer(FAVORITES, "{\"success\":true,\"favorites\":{\"version\":1,\"results\":[]}}");
        TopicPickerActivity picker = Robolectric.buildActivity(TopicPickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.topic_picker_list);
        // The list holds eight rows for the seven answered topics, so the taps below use positions
        // 1 to 7 for the topics.
        await(() -> list.getAdapter().getItemCount() == 8);
        View next = picker.findViewById(R.id.topic_picker_continue_button);

        tap(list, 1);
        tap(list, 2);
        assertFalse(next.isEnabled());
        tap(list, 3);
        assertTrue(next.isEnabled());
        // a topic tapped again is no longer picked
        tap(list, 3);
        assertFalse(next.isEnabled());
        // Position 3 is picked again here and 4 to 7 are added, so seven topics end up picked
        // while the favorites request may carry only five.
        for (int position = 3; position <= 7; position++) {
            tap(list, position);
        }
        next.performClick();

        await(() -> !Core.asked(FAVORITES).isEmpty());
        String favorites = Core.asked(FAVORITES).get(0);
        // The split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of "sections=" occurrences, here 5.
        assertEquals(favorites, 5, favorites.split("sections=", -1).length - 1);
        // The slash in the remote id is URL-encoded as %2F, and the trailing "&" shows another
        // parameter follows this one.
        assertTrue(favorites, favorites.contains("sections=topic%2Fpick1&"));
        assertFalse(favorites, favorites.contains("pick6") || favorites.contains("pick7"));
        // every picked topic is followed
        assertNotNull(FlipboardManager.getInstance().getUser().findSection("topic/pick7"));
    }

    @Test
    public void fullHomeIsAnErrorOfItsOwnAndKeepsTheServersFavorites() {
        Section section = new Section("topic/one-more", "topic", "One more", "flipboard", null, false);
        Core.answer(FAVORITES, "{\"success\":false,\"maxReached\":true,"
                + "\"favorites\":{\"version\":7,\"results\":[{\"remoteid\":\"topic/kept\",\"title\":\"Kept\"}]}}");
        FavoritesRepository.clearFavorites();
        try {
            // materialize() turns the error into a notification, so first() returns it and
            // getThrowable() hands back the exception instead of throwing it.
            Throwable full = FavoritesRepository.addFavorite(section, "test").materialize().toBlocking().first().getThrowable();
            assertTrue(String.valueOf(full), full instanceof MaxFavoritesReachedException);
            // The failed add still adopts the version from the favorites in the refusal, 7 here,
            // for use in the next request.
            assertEquals(7, FavoritesRepository.getFavoritesVersion());

            // any other refusal is a plain error, for the generic dialog
            Core.answer(FAVORITES, "{\"success\":false}");
            Throwable refused = FavoritesRepository.addFavorite(section, "test").materialize().toBlocking().first().getThrowable();
            assertTrue(String.valueOf(refused), refused instanceof IllegalStateException);
            List<String> asked = Core.asked(FAVORITES);
            // The first request went out after clearFavorites and carried version 0; the second
            // carried the 7 learned from the first refusal.
            assertTrue(asked.toString(), asked.get(0).contains("version=0") && asked.get(1).contains("version=7"));
        } finally {
            // Clears again so favorites and their version do not leak into other tests.
            FavoritesRepository.clearFavorites();
        }
    }
}
