/*
 * Robolectric tests that drive the app's home screen and its bottom tabs against a local test
 * server reached through `run.server`, checking both what the views show and what the server
 * stored. Each test first calls `anonymousHome()` or `signedInHome()`, which assign the shared
 * `run` field. Every server helper (`favorites`, `serverUser`, `followedByAnother`, `comment`)
 * reads that field, so it must be set first. Actions are taps, text input and synthetic touches on
 * views found by resource id. Each action is followed by `run.settle()` before anything is
 * checked, and `stop()` ends the run after each test.
 */
package flipboard.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;

import apiserver.Store;
import flipboard.activities.CommentsActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.NavigationHelper;

/** The home screen and its tabs. */
@RunWith(AppTestRunner.class)
public class HomeTabsJobsTest {
    /**
     * Null until a home helper assigns it, which is why `stop()` checks for null before stopping a
     * run that never started.
     */
    private AppRun run;

    /**
     * JUnit runs this after every test, failed ones too, so a run never carries over into the next
     * test.
     */
    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    /** First launch as a new reader: three topics picked, home shown. */
    private Activity anonymousHome() throws Exception {
        run = AppRun.withServer().launch().toHome();
        // The current activity is the assertion message, so a failure names whichever screen came
        // up instead of home.
        assertTrue(String.valueOf(run.current()), run.current() instanceof HomeCarouselActivity);
        return run.current();
    }

    private Store.User serverUser() {
        // The app keeps the uid as a string. It is parsed to a long to look up the server's copy
        // of the user, so the checks read what the server stored rather than the app's cache.
        return run.server.user(Long.parseLong(FlipboardManager.getInstance().getUser().uid));
    }

    /**
     * Returns the section ids in the server's stored order. Tests compare whole lists, so a
     * reorder shows up as a different list.
     */
    private List<String> favorites() {
        List<String> out = new ArrayList<>();
        for (Store.Favorite f : serverUser().favorites) {
            out.add(f.sectionId);
        }
        return out;
    }

    /** The titles of the carousel's title strip, left to right. */
    private static List<String> carouselTitles(Activity home) {
        // Each child of the strip is one tab. Its title is read from the child's own
        // `sliding_title_text_view`, so every child must contain that view.
        ViewGroup strip = home.findViewById(R.id.sliding_title_strip_container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView title = strip.getChildAt(i).findViewById(R.id.sliding_title_text_view);
            out.add(title.getText().toString());
        }
        return out;
    }

    /** The carousel page that the pager shows. */
    private static View shownPage(ViewPager pager) {
        // ViewPager lays pages side by side, so the shown page is the child whose left edge equals
        // the pager's scroll position. With 1080 px pages and no margin, the page at index 2 has
        // left 2160 while scrollX is 2160.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        // Reached when no child lines up, for example while a scroll is still under way before
        // `settle()`.
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static String text(View root) {
        StringBuilder out = new StringBuilder();
        // Later checks match this text with `contains` and `startsWith`, some of them across
        // newline-separated entries such as "1\nMagazine\n".
        Screens.collect(root, out);
        return out.toString();
    }

    /** Taps the row of the board creator (last carousel page) that shows this title. */
    private void tapBoard(ViewPager pager, String title) {
        // Jumps straight to the last page (count - 1) without animation, because that page holds
        // the board creator list.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        run.settle();
        RecyclerView boards = shownPage(pager).findViewById(R.id.board_creator_boards_list);
        TextView row = Screens.findText(boards, title);
        // A RecyclerView only has views for rows on screen, so the list is scrolled half its
        // height at a time, at most five times, until the title appears. The half step lets
        // screens overlap, so no row is skipped between them.
        for (int screens = 0; row == null && screens < 5; screens++) {
            boards.scrollBy(0, boards.getHeight() / 2);
            run.settle();
            row = Screens.findText(boards, title);
        }
        // Puts the whole list's text into the failure message, so it shows which titles were
        // there.
        assertNotNull(title + " in " + text(boards), row);
        ((View) row.getParent()).performClick();
        run.settle();
    }

    /** Home shows cover stories and one page per favorite; a swipe shows that board's feed. */
    @Test
    public void browseHomeCarousel() throws Exception {
        Activity home = anonymousHome();
        // A new reader starts with these three topic favorites, in this order on the server.
        assertEquals(Arrays.asList("topic/news", "topic/technology", "topic/science"), favorites());
        // Cover stories come first, then one upper-cased title per favorite in favorite order,
        // then the last page.
        assertEquals(Arrays.asList("COVER STORIES", "NEWS", "TECHNOLOGY", "SCIENCE", "Find your passion"), carouselTitles(home));

        ViewPager pager = home.findViewById(R.id.home_carousel_viewpager);
        // Index 2 is TECHNOLOGY: 0 is cover stories, 1 is NEWS.
        pager.setCurrentItem(2);
        run.settle();
        // The home activity's section follows the shown page, so its remote id ends with the
        // technology topic's id.
        String remoteId = ((FlipboardActivity) home).getSection().getRemoteId();
        assertTrue(remoteId, remoteId.endsWith("topic/technology"));
        // The first item of that feed on the server must be on the page.
        String firstItem = run.server.item(run.server.feedItemIds(remoteId).get(0)).title;
        String shown = text(shownPage(pager));
        assertTrue(shown, shown.contains("#Technology"));
        assertTrue(shown, shown.contains(firstItem));

        // A reader without an account who picks a topic on the last page is asked to sign up first.
        tapBoard(pager, "Sports");
        Dialog prompt = Screens.dialog();
        assertNotNull(prompt);
        String promptText = Screens.dialogText(prompt);
        assertTrue(promptText, promptText.contains("Create an account"));
        // Still three favorites, so the prompt came before anything was saved.
        assertEquals(3, favorites().size());
    }

    /** The sample account signed in through the app's own sign-in call, then the first launch to home. */
    private Activity signedInHome() throws Exception {
        return signedInHome(null);
    }

    /** As signedInHome(), with the account's state on the server set up first (before sign-in) when not null. */
    private Activity signedInHome(Consumer<Store.User> before) throws Exception {
        run = AppRun.withServer();
        if (before != null) {
            // The account is found on the server by the sample's email, then handed to the
            // callback.
            before.accept(run.server.user(run.server.userByEmail(HostApp.EMAIL).uid));
        }
        HostApp.signInSample(run);
        // Launches only after the sample account has signed in.
        run.launch().toHome();
        assertTrue(String.valueOf(run.current()), run.current() instanceof HomeCarouselActivity);
        return run.current();
    }

    /**
     * A topic picked on the last page becomes a board on the server and in the
     * carousel; its personalize sheet adds a source to the board.
     */
    @Test
    public void createBoardAndPersonalize() throws Exception {
        Activity home = signedInHome();
        ViewPager pager = home.findViewById(R.id.home_carousel_viewpager);
        tapBoard(pager, "Sports");

        List<String> favorites = favorites();
        // The signed-in account ends with exactly one favorite, the new board's section id.
        assertEquals(1, favorites.size());
        // The favorite names a server section that holds the board's title and its topic list.
        Store.Section board = run.server.section(favorites.get(0));
        assertNotNull(favorites.get(0), board);
        assertEquals("Sports", board.title);
        assertEquals(Arrays.asList("topic/sports"), board.topics);
        assertTrue(carouselTitles(home).contains("SPORTS"));
        // The pager has moved to the new board's page.
        assertEquals("SPORTS", carouselTitles(home).get(pager.getCurrentItem()));

        View sheet = home.findViewById(R.id.topic_customize_picker);
        assertNotNull(sheet);
        Screens.findText(sheet, "#Field & Table").performClick();
        home.findViewById(R.id.topic_customize_done).performClick();
        run.settle();
        // `board` is the server's section object, read again after Done. Two topics means sports
        // plus the picked source.
        assertEquals(2, board.topics.size());
        // The source is stored as an encoded user section id ending in the user's number. The
        // regex captures the trailing digits, so "…user%2F42" gives uid 42.
        Matcher profile = Pattern.compile("user%2F(\\d+)$").matcher(board.topics.get(1));
        assertTrue(board.topics.get(1), profile.find());
        assertEquals("Field & Table", run.server.user(Long.parseLong(profile.group(1))).displayName());
    }

    /** With a full Home: the new board is not added; the alert names it and offers to edit Home. */
    @Test
    public void createBoardWithFullHome() throws Exception {
        // The callback adds ten favorites (nine listed ids plus the reader's own magazine) and
        // raises `favoritesVersion` along with the list.
        Activity home = signedInHome(reader -> {
            String own = run.server.createMagazine(reader.uid, "Long Reads");
            for (String id : new String[]{"topic/news", "topic/technology", "topic/science", "topic/sports", "topic/ai",
                    "topic/gadgets", "topic/space", "magazine/weekendreads", "community/makers", own}) {
                Store.Favorite favorite = new Store.Favorite();
                favorite.sectionId = id;
                reader.favorites.add(favorite);
            }
            reader.favoritesVersion++;
        });
        ViewPager pager = home.findViewById(R.id.home_carousel_viewpager);
        // Twelve pages: cover stories, ten favorites and the board creator.
        assertEquals(12, pager.getAdapter().getCount());
        tapBoard(pager, "Food");

        // The count stays at ten, so Food was not added.
        assertEquals(10, favorites().size());
        Dialog alert = Screens.dialog();
        assertNotNull(alert);
        String alertText = Screens.dialogText(alert);
        assertTrue(alertText, alertText.contains("Home is full"));
        assertTrue(alertText, alertText.contains("Remove a favorite to make room for Food."));
        ((View) Screens.findText(alert.getWindow().getDecorView(), "Edit Home").getParent()).performClick();
        run.settle();
        // Choosing Edit Home closes the alert, and the next dialog is the edit sheet.
        assertFalse(alert.isShowing());
        View content = Screens.dialog().getWindow().getDecorView();
        assertEquals("10 of 10", ((TextView) content.findViewById(R.id.favorites_reorder_count)).getText().toString());
    }

    /**
     * Builds one event whose down time and event time are both now, with x and y in the receiving
     * view's coordinates. It is recycled after dispatch, returning it to MotionEvent's pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The row of the edit-home list that shows this title. */
    private static View reorderRow(RecyclerView list, String title) {
        // Only attached rows are searched, which is enough for the short lists these tests build.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.favorites_reorder_item_title_text);
            if (title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Edit home drags a favorite to the top and removes another; the server keeps the order. */
    @Test
    public void editHome() throws Exception {
        Activity home = anonymousHome();
        // The header's edit button opens the edit-home sheet as a dialog.
        home.findViewById(R.id.home_carousel_header_edit_home).performClick();
        run.settle();
        Dialog sheet = Screens.dialog();
        assertNotNull(sheet);
        View content = sheet.getWindow().getDecorView();
        // The count shows the current favorites against the limit of ten.
        assertEquals("3 of 10", ((TextView) content.findViewById(R.id.favorites_reorder_count)).getText().toString());
        RecyclerView list = content.findViewById(R.id.favorites_reorder_recycler_view);

        // drag Science by its handle onto News
        View science = reorderRow(list, "Science");
        View handle = science.findViewById(R.id.favorites_reorder_icon);
        // x is the centre of the handle inside its row, which assumes the row starts at the list's
        // left edge.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // y adds the row's top in the list to the handle's top in the row, giving the handle's
        // centre in list coordinates.
        float y = science.getTop() + handle.getTop() + handle.getHeight() / 2f;
        View news = reorderRow(list, "News");
        // Negative when News is above Science, so the drag moves up. With rows 150 px tall,
        // Science at 300 and News at 0 give -300, moved in four steps of -75.
        float distance = news.getTop() - science.getTop();
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Each move is followed by 50 ms of main-looper time, so the drag is spread over time and
        // posted work runs between moves.
        for (int step = 1; step <= 4; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + distance * step / 4f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        touch(list, MotionEvent.ACTION_UP, x, y + distance);
        run.settle();
        // The server now has Science first, then News and Technology.
        assertEquals(Arrays.asList("topic/science", "topic/news", "topic/technology"), favorites());

        // remove Technology
        reorderRow(list, "Technology").findViewById(R.id.favorites_remove_icon).performClick();
        run.settle();
        // Removing asks for confirmation, and the dialog's Remove is tapped.
        Screens.tapDialogText(Screens.dialog(), "Remove");
        run.settle();
        assertEquals(Arrays.asList("topic/science", "topic/news"), favorites());
        assertEquals("2 of 10", ((TextView) content.findViewById(R.id.favorites_reorder_count)).getText().toString());
        // The carousel follows the new order and drops the removed page.
        assertEquals(Arrays.asList("COVER STORIES", "SCIENCE", "NEWS", "Find your passion"), carouselTitles(home));
    }

    /** Taps a tab of the bottom navigation; returns that tab's page. */
    private View openTab(Activity home, int tab) {
        // The tab index is the same in the navigation bar and in the view flipper: 1 Following, 2
        // Explore, 3 Notifications, 4 Profile.
        ViewGroup nav = home.findViewById(R.id.bottom_nav_ui_bottom_nav);
        nav.getChildAt(tab).performClick();
        run.settle();
        return ((ViewGroup) home.findViewById(R.id.bottom_nav_ui_view_flipper)).getChildAt(tab);
    }

    private static List<String> tileTitles(View page) {
        // Only attached tiles are read, so the list holds just the tiles on screen.
        RecyclerView grid = page.findViewById(R.id.toc_recyclerview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.toc_grid_tile_title)).getText().toString());
        }
        return out;
    }

    /** The Following tab lists the followed sections; the filter narrows them; a tile opens its section. */
    @Test
    public void followingTab() throws Exception {
        Activity home = anonymousHome();
        View page = openTab(home, 1);
        List<String> tiles = tileTitles(page);
        assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("#News", "#Technology", "#Science")));

        ((TextView) page.findViewById(R.id.toc_search_bar)).setText("tech");
        run.settle();
        assertEquals(Arrays.asList("#Technology"), tileTitles(page));

        RecyclerView grid = page.findViewById(R.id.toc_recyclerview);
        // The one tile left by the filter is #Technology.
        grid.getChildAt(0).performClick();
        run.settle();
        Activity section = run.current();
        assertTrue(String.valueOf(section), section instanceof SectionActivity);
        String remoteId = ((FlipboardActivity) section).getSection().getRemoteId();
        assertTrue(remoteId, remoteId.endsWith("topic/technology"));
        String shown = run.screenText();
        assertTrue(shown, shown.contains(run.server.item(run.server.feedItemIds(remoteId).get(0)).title));

        // A home opened on the Following tab shows that tab.
        Activity following = run.start(HomeCarouselActivity.createIntent(home, "test", new HomeCarouselActivity.HomeCarouselTarget.TabOneTarget()));
        ViewGroup pages = following.findViewById(R.id.bottom_nav_ui_view_flipper);
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
    }

    /** The content guide row (Explore tab) that shows this title. */
    private static View guideRow(View page, String title) {
        // Finds the title's text view, then climbs its parents to the view with the
        // `content_drawer_row_root` id.
        View row = Screens.findText(page, title);
        assertNotNull(title + " in " + text(page), row);
        while (row.getId() != R.id.content_drawer_row_root) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The user's followed section of this title, or null. */
    private static Section followedSection(String title) {
        // Reads the app's own user sections, not the server's.
        for (Section s : FlipboardManager.getInstance().getUser().sections) {
            if (title.equals(s.getTitle())) {
                return s;
            }
        }
        return null;
    }

    /**
     * The Explore tab shows the content guide by folder; Follow adds a topic (a publisher
     * asks a reader without an account to sign in first); a row opens its section.
     */
    @Test
    public void exploreTab() throws Exception {
        Activity home = anonymousHome();
        View page = openTab(home, 2);
        // A publisher row. For a reader without an account, Follow brings up a sign-in dialog,
        // which is cancelled here.
        guideRow(page, "The Morning Ledger").findViewById(R.id.follow_button_internal).performClick();
        run.settle();
        Dialog signIn = Screens.dialog();
        assertNotNull(signIn);
        assertTrue(Screens.dialogText(signIn), Screens.dialogText(signIn).contains("Sign in to follow this."));
        Screens.tapDialogText(signIn, "Cancel");
        run.settle();

        // Opens the TECHNOLOGY folder in the explore tabs. Its rows are read from the shown page
        // of the folder pager.
        Screens.findText(page.findViewById(R.id.fragment_discovery_explore_tab), "TECHNOLOGY").performClick();
        run.settle();
        ViewPager folders = page.findViewById(R.id.fragment_discovery_explore_view_pager);
        View folder = shownPage(folders);
        View row = guideRow(folder, "Artificial Intelligence");
        // Not followed before the tap, so the follow that comes after is the button's doing.
        assertNull(followedSection("Artificial Intelligence"));
        row.findViewById(R.id.follow_button_internal).performClick();
        run.settle();
        Section followed = followedSection("Artificial Intelligence");
        assertNotNull(followed);
        // The row is looked up again on the shown page after settling, not reused.
        row = guideRow(shownPage(folders), "Artificial Intelligence");
        // After following, the flipper shows its second child.
        assertEquals(1, ((ViewFlipper) row.findViewById(R.id.follow_button_flipper)).getDisplayedChild());

        // A tap on the row body, not its follow button, opens the section.
        row.findViewById(R.id.content_drawer_row_default_layout).performClick();
        run.settle();
        Activity section = run.current();
        assertTrue(String.valueOf(section), section instanceof SectionActivity);
        assertEquals(followed.getRemoteId(), ((FlipboardActivity) section).getSection().getRemoteId());
        String shown = run.screenText();
        assertTrue(shown, shown.contains(run.server.item(run.server.feedItemIds(followed.getRemoteId()).get(0)).title));
    }

    /** Typing in search lists suggestions of every kind; picking one shows the results. */
    @Test
    public void searchWithSuggestions() throws Exception {
        Activity home = anonymousHome();
        View page = openTab(home, 2);
        page.findViewById(R.id.search_box_place_holder).performClick();
        run.settle();
        Activity search = run.current();
        assertTrue(String.valueOf(search), search instanceof SearchPhoneActivity);
        ((TextView) search.findViewById(R.id.search_view_input)).setText("tech");
        run.settle();
        String suggestions = run.screenText();
        assertTrue(suggestions, suggestions.contains("Technology"));
        assertTrue(suggestions, suggestions.contains("Circuit Weekly"));
        TextView technology = Screens.findText(Screens.root(search), "Technology");
        ((View) technology.getParent()).performClick();
        run.settle();
        assertEquals("Technology", ((TextView) search.findViewById(R.id.search_view_input)).getText().toString());
        View results = shownPage((ViewPager) search.findViewById(R.id.search_result_tab_view_pager));
        String shown = text(results);
        assertTrue(shown, shown.startsWith("Top result\n#Technology\n"));

        View row = Screens.findText(results, "#Technology");
        while (row.getParent() != results) {
            row = (View) row.getParent();
        }
        row.performClick();
        run.settle();
        Activity section = run.current();
        assertTrue(String.valueOf(section), section instanceof SectionActivity);
        String remoteId = ((FlipboardActivity) section).getSection().getRemoteId();
        assertTrue(remoteId, remoteId.endsWith("topic/technology"));
    }

    /** Another reader follows the signed-in user, through the server as that reader's app would. */
    private long followedByAnother(String name) throws Exception {
        // The server call follows `me` as `other`: `other` is both in the path and the `userid`,
        // and `me` is the `serviceUserid`.
        long me = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
        long other = run.server.createAccount(name.toLowerCase().replace(' ', '.') + "@example.org", "other-pass", name);
        HttpURLConnection follow = (HttpURLConnection) new URL(run.server.baseUrl() + "/v1/social/follow/" + other
                + "?userid=" + other + "&serviceUserid=" + me).openConnection();
        // Only a 200 response counts as a follow having been made.
        assertEquals(200, follow.getResponseCode());
        follow.disconnect();
        return other;
    }

    /** A comment on the first news story (a reply when parent is not null), through the server as that reader's app would; its id. */
    private String comment(long uid, String parent, String text) throws Exception {
        // The text is URL-encoded as UTF-8, and the parent is appended only when it is given.
        // `oid=i01` is the first news story.
        String reply = HostApp.read(run.server.baseUrl() + "/v1/social/reply/" + uid + "?oid=i01&text=" + URLEncoder.encode(text, "UTF-8")
                + (parent != null ? "&parent=" + parent : ""), null);
        // The new comment's id is read from `result.id` in the JSON reply.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("result").get("id").getAsString();
    }

    /**
     * The Notifications tab lists what others did; a reply row opens the story's comments with
     * the reply, a follow row opens the other reader's profile.
     */
    @Test
    public void notificationsList() throws Exception {
        Activity home = signedInHome();
        long other = followedByAnother("Pat Other");
        String mine = comment(Long.parseLong(FlipboardManager.getInstance().getUser().uid), null, "Good news for cyclists");
        // The other reader replies to the user's comment, which adds a reply notification next to
        // the follow.
        comment(other, mine, "See you on the new lanes");
        View page = openTab(home, 3);
        ListView list = page.findViewById(R.id.notifications_list);
        // Row 0 is the reply and row 1 is the follow.
        View replyRow = list.getChildAt(0);
        String replyLine = ((TextView) replyRow.findViewById(R.id.row_notification_text)).getText().toString();
        assertTrue(replyLine, replyLine.startsWith("Pat Other replied to your comment: See you on the new lanes"));
        View row = list.getChildAt(1);
        assertEquals("Pat Other", ((TextView) row.findViewById(R.id.row_notification_title_text)).getText().toString());
        String line = ((TextView) row.findViewById(R.id.row_notification_text)).getText().toString();
        assertTrue(line, line.startsWith("Pat Other is now following you"));

        // Clicks through the list with the row's own adapter id, as a real tap would.
        list.performItemClick(replyRow, 0, list.getAdapter().getItemId(0));
        run.settle();
        Activity comments = run.current();
        assertTrue(String.valueOf(comments), comments instanceof CommentsActivity);
        RecyclerView thread = comments.findViewById(R.id.comments_list);
        // Scrolls one screen down so the reply's row is attached and its text can be read.
        thread.scrollBy(0, thread.getHeight());
        run.settle();
        assertTrue(run.screenText(), run.screenText().contains("See you on the new lanes"));
        // Finishing returns to home, where the notifications list is still showing.
        comments.finish();
        run.settle();

        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        run.settle();
        Activity profile = run.current();
        assertTrue(String.valueOf(profile), profile instanceof SectionActivity);
        String remoteId = ((FlipboardActivity) profile).getSection().getRemoteId();
        // The profile's remote id ends with the encoded user id of the other reader.
        assertTrue(remoteId, remoteId.endsWith("user%2F" + other));
        assertTrue(run.screenText(), run.screenText().contains("Pat Other"));

        // that reader's likes open as the profile header's likes metric opens them
        HostApp.read(run.server.baseUrl() + "/v1/social/like/" + other + "?oid=i01", null);
        NavigationHelper.openCuratorLikes(profile, String.valueOf(other), "profile");
        run.settle();
        Section liked = ((FlipboardActivity) run.current()).getSection();
        // The likes open as the curator-likes section of that reader's id.
        assertEquals("flipboard/curator%2Flikes%2F" + other, liked.getRemoteId());
        assertTrue(run.screenText(), run.screenText().contains("City council approves new cycling lanes"));
    }

    /** The Profile tab shows the signed-in user's name, followers and magazines; the followers and a magazine open. */
    @Test
    public void profileTab() throws Exception {
        Activity home = signedInHome(reader -> run.server.createMagazine(reader.uid, "Weekend Picks"));
        followedByAnother("Pat Other");
        // the profile's counts are fetched on Wi-Fi only: the device joins a Wi-Fi network
        ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to a connected Wi-Fi network. The connectivity broadcast then
        // tells the app's listeners that it changed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run.settle();
        View page = openTab(home, 4);
        assertEquals("Robin Reader", ((TextView) page.findViewById(R.id.profile_header_name)).getText().toString());
        assertEquals("@robin", ((TextView) page.findViewById(R.id.profile_header_username)).getText().toString());
        String shown = text(page.findViewById(R.id.profile_header_metric_bar));
        // The metric bar shows the count over its label, one magazine here.
        assertTrue(shown, shown.contains("1\nMagazine\n"));

        // the followers count opens the list of followers
        TextView followers = page.findViewById(R.id.profile_header_followers_count);
        // The count comes from the one follow added above.
        assertEquals("1 followers", followers.getText().toString());
        followers.performClick();
        run.settle();
        Dialog list = Screens.dialog();
        assertNotNull(list);
        assertTrue(Screens.dialogText(list), Screens.dialogText(list).contains("Pat Other"));
        // The followers dialog is dismissed so the later `Screens` lookups work on the profile
        // page.
        list.dismiss();
        run.settle();

        // The magazine made before sign-in shows as a tile in the profile content.
        TextView tile = Screens.findText(page.findViewById(R.id.profile_page_content_container), "Weekend Picks");
        assertNotNull(tile);
        ((View) tile.getParent()).performClick();
        run.settle();
        Activity magazine = run.current();
        assertTrue(String.valueOf(magazine), magazine instanceof SectionActivity);
        assertEquals("Weekend Picks", ((FlipboardActivity) magazine).getSection().getTitle());
    }
}
