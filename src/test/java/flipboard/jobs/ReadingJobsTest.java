package flipboard.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.VideoActivity;
import flipboard.activities.YouTubePlayerActivity;
import flipboard.app.AppRun;
import flipboard.app.AppTestRunner;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.social.IntentShareActivity;

/** Reading: a section opened and flipped, an item opened, its comments, likes and the rest. */
@RunWith(AppTestRunner.class)
public class ReadingJobsTest {

    /**
     * A topic opened from a link shows its header and newest story, and a swipe up flips to the
     * next story; flipping on past the feed's first page shows the stories of the next page request.
     */
    @Test
    public void openSectionAndFlipPages() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            Activity section = openSection(run, "topic/food", "Food");
            assertTrue(section instanceof SectionActivity);
            String text = run.screenText();
            assertTrue(text, text.contains("#Food"));
            FlipView flip = section.findViewById(R.id.section_flip_view);
            assertEquals(0, flip.getCurrentPageIndex());
            assertEquals("Five weeknight soups that take twenty minutes", titleOnPage(flip));
            assertEquals("the feed's first page", 10, ((flipboard.activities.FlipboardActivity) section).getSection().getItems().size());

            swipeUp(flip);
            run.settle();
            assertEquals(1, flip.getCurrentPageIndex());
            assertEquals("The bakery that only opens at dawn", titleOnPage(flip));
            for (int page = 2; page < 12 && !"Baking bread with children".equals(titleOnPage(flip)); page++) {
                swipeUp(flip);
                run.settle();
            }
            assertEquals("Baking bread with children", titleOnPage(flip));
            assertEquals(12, ((flipboard.activities.FlipboardActivity) section).getSection().getItems().size());
        } finally {
            run.stop();
        }
    }

    /**
     * On a topic's page, the follow button of its toolbar unfollows it after the confirmation
     * and follows it again; the button and the table of contents kept on the server follow along.
     */
    @Test
    public void followAndUnfollowTopic() throws Exception {
        AppRun run = AppRun.withServer().launch().toHome();
        try {
            long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
            Activity section = openSection(run, "topic/space", "Space");
            FollowButton follow = Screens.find(section.getWindow().getDecorView(), FollowButton.class);
            ViewFlipper state = follow.findViewById(R.id.follow_button_flipper);
            assertEquals("opened from a link, the topic is followed", FOLLOWING, state.getDisplayedChild());

            follow.findViewById(R.id.following_button_internal).performClick();
            run.settle();
            assertTrue(tapButton(Screens.dialog().getWindow().getDecorView(), run.app.getString(R.string.unfollow_button)));
            run.settle();
            assertEquals(FOLLOW, state.getDisplayedChild());
            assertTrue(HostApp.waitFor(() -> !tocOnServer(run, uid).contains("topic/space")));

            follow.findViewById(R.id.follow_button_internal).performClick();
            run.settle();
            assertEquals(FOLLOWING, state.getDisplayedChild());
            assertTrue(FlipboardManager.getInstance().getUser().sections.toString(), HostApp.waitFor(() -> tocOnServer(run, uid).contains("topic/space")));
        } finally {
            run.stop();
        }
    }

    /** A tap on a story opens it full screen, loads its article page and marks it read on the server. */
    @Test
    public void openItem() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            Activity detail = openFirstNewsItem(run);
            assertTrue(detail instanceof DetailActivity);
            WebView web = Screens.find(detail.getWindow().getDecorView(), WebView.class);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(run.server.baseUrl()) && url.endsWith("/article/i01"));
            long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
            assertTrue(run.server.user(uid).readItems.contains("i01"));
        } finally {
            run.stop();
        }
    }

    /**
     * With custom tabs chosen in the settings, a tap on a story hands it to the browser's tab
     * with the app's share button (back into the app) and menu entries.
     */
    @Test
    public void readInCustomTab() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
            shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(browser);
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("http");
            shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(browser, web);
            ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.TabsService");
            shadowOf(run.app.getPackageManager()).addServiceIfNotPresent(tabs);
            shadowOf(run.app.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
            run.app.getSharedPreferences("flipboard_settings", 0).edit().putBoolean("pref_key_use_chrome_custom_tabs", true).commit();

            Activity section = openNews(run);
            FlipView flip = section.findViewById(R.id.section_flip_view);
            ((View) flip.getCurrentView().findViewById(R.id.item_post_tablet_title).getParent()).performClick();
            Intent tab = outward(run, section);
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals("org.example.browser", tab.getPackage());
            assertTrue(tab.getDataString(), tab.getDataString().endsWith("/article/i01"));
            PendingIntent share = tab.getBundleExtra("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE")
                    .getParcelable("android.support.customtabs.customaction.PENDING_INTENT");
            assertEquals(IntentShareActivity.class.getName(), shadowOf(share).getSavedIntent().getComponent().getClassName());
            assertEquals(2, tab.getParcelableArrayListExtra("android.support.customtabs.extra.MENU_ITEMS").size());
        } finally {
            run.stop();
        }
    }

    /**
     * A YouTube link tapped in an article opens the in-app YouTube player (a stand-in here)
     * for that video; a video file link opens the video screen, which plays it and hands back
     * where playback stopped.
     */
    @Test
    public void playVideoFromArticle() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            Activity detail = openFirstNewsItem(run);
            WebView article = Screens.find(detail.getWindow().getDecorView(), WebView.class);
            assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "https://www.youtube.com/watch?v=abc123"));
            run.settle();
            Activity youtube = run.current();
            assertTrue(youtube instanceof YouTubePlayerActivity);
            assertEquals("abc123", youtube.getIntent().getStringExtra("youtube_video_id"));
            youtube.finish();
            run.settle();

            assertTrue(shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, "https://player.vimeo.com/video/76979871.mp4"));
            run.settle();
            Activity video = run.current();
            assertTrue(video instanceof VideoActivity);
            VideoView player = Screens.find(video.getWindow().getDecorView(), VideoView.class);
            assertEquals("http://vimeo.com/76979871.mp4", shadowOf(player).getVideoURIString());
            // The player is ready, the video plays to its end (30 s): the screen closes itself and hands back the end and completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video.mp4"), new ShadowMediaPlayer.MediaInfo(30_000, 0));
            MediaPlayer media = new MediaPlayer();
            media.setDataSource("video.mp4");
            media.prepare();
            shadowOf(player).setDuration(30_000);
            shadowOf(player).getOnPreparedListener().onPrepared(media);
            assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
            player.seekTo(30_000);
            shadowOf(player).getOnCompletionListener().onCompletion(media);
            assertTrue(video.isFinishing());
            assertTrue(shadowOf(video).getResultIntent().getBooleanExtra("result_data_playback_completed", false));
            assertEquals(30_000, shadowOf(video).getResultIntent().getIntExtra("vast_seek_to", -1));
            run.settle();
            assertEquals(detail, run.current());
        } finally {
            run.stop();
        }
    }

    /** A signed-in reader opens a story's comments from its toolbar and posts one; the thread shows it. */
    @Test
    public void commentOnItem() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            HostApp.signIn(run, "commenter@example.org", "Casey Commenter");
            Activity detail = openFirstNewsItem(run);
            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_comment, 0);
            run.settle();
            Activity comments = run.current();
            assertTrue(comments instanceof CommentsActivity);

            ((TextView) comments.findViewById(R.id.comments_input)).setText("Good news for cyclists");
            comments.findViewById(R.id.comments_input_fab).performClick();
            run.settle();
            assertEquals(1, run.server.comments("i01").size());
            assertEquals("Good news for cyclists", run.server.comments("i01").get(0).text);
            String text = run.screenText();
            assertTrue(text, text.contains("Good news for cyclists"));
        } finally {
            run.stop();
        }
    }

    /** Without an account: posting a comment opens the sign-in screen and sends nothing. */
    @Test
    public void commentWithoutAccountAsksToSignIn() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            Activity detail = openFirstNewsItem(run);
            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_comment, 0);
            run.settle();
            Activity comments = run.current();
            ((TextView) comments.findViewById(R.id.comments_input)).setText("Hello");
            comments.findViewById(R.id.comments_input_fab).performClick();
            run.settle();
            assertTrue(run.current() instanceof AccountLoginActivity);
            assertEquals(0, run.server.comments("i01").size());
        } finally {
            run.stop();
        }
    }

    /** The like button of a story's toolbar likes it on the server, and a second tap takes the like back. */
    @Test
    public void likeAndUnlike() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            HostApp.signIn(run, "liker@example.org", "Lee Liker");
            Activity detail = openFirstNewsItem(run);
            detail.findViewById(R.id.menu_like).performClick();
            run.settle();
            assertEquals(1, run.server.likeCount("i01"));
            assertTrue(newsItem("i01").isLiked());
            assertEquals(R.drawable.ic_like_tall_filled, shadowOf(toolbar(detail).getMenu().findItem(R.id.menu_like).getIcon()).getCreatedFromResId());

            detail.findViewById(R.id.menu_like).performClick();
            run.settle();
            assertEquals(0, run.server.likeCount("i01"));
            assertFalse(newsItem("i01").isLiked());
            assertEquals(R.drawable.ic_like_tall, shadowOf(toolbar(detail).getMenu().findItem(R.id.menu_like).getIcon()).getCreatedFromResId());
        } finally {
            run.stop();
        }
    }

    /**
     * "Share" on a story's toolbar opens the share sheet with the apps that take text; picking
     * one hands it the story's short link made by the server.
     */
    @Test
    public void shareItemOutward() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.ShareActivity");
            shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(messenger);
            IntentFilter takesText = new IntentFilter(Intent.ACTION_SEND);
            takesText.addCategory(Intent.CATEGORY_DEFAULT);
            takesText.addDataType("text/plain");
            shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(messenger, takesText);
            Activity detail = openFirstNewsItem(run);

            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_share_system, 0);
            run.settle();
            GridView targets = Screens.find(detail.getWindow().getDecorView(), GridView.class);
            assertEquals(1, targets.getAdapter().getCount());
            targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
            Intent shared = outward(run, detail);
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals(messenger, shared.getComponent());
            String text = shared.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("City council approves new cycling lanes\n\n" + run.server.baseUrl() + "/s/"));
        } finally {
            run.stop();
        }
    }

    /**
     * "Show less like this" on a story offers fewer stories from its source, which mutes the
     * source on the server; "Report" sends the story's flag with the picked reason.
     */
    @Test
    public void showLessAndReport() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            HostApp.signIn(run, "reader2@example.org", "Ray Reader");
            long uid = Long.parseLong(FlipboardManager.getInstance().getUser().uid);
            assertTrue(HostApp.waitFor(() -> FlipboardManager.getInstance().getUser().getUserState() != null));
            Activity detail = openFirstNewsItem(run);

            // Done with nothing picked mutes nothing on the server.
            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_show_less_like_this, 0);
            run.settle();
            assertTrue(tapButton(Screens.dialog().getWindow().getDecorView(), "Done"));
            run.settle();

            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_show_less_like_this, 0);
            run.settle();
            View choice = Screens.findText(Screens.dialog().getWindow().getDecorView(), "Fewer stories from morningledger.example");
            ((View) choice.getParent()).findViewById(R.id.topic_select).performClick();
            assertTrue(tapButton(Screens.dialog().getWindow().getDecorView(), "Done"));
            run.settle();
            assertTrue(FlipboardManager.getInstance().getUser().isItemHidden(newsItem("i01")));
            assertTrue(HostApp.waitFor(() -> String.valueOf(run.server.user(uid).stateData).contains("morningledger.example")));
            assertTrue(HostApp.waitFor(() -> run.server.calls().contains("negativePreferences ")));
            assertEquals(1, java.util.Collections.frequency(run.server.calls(), "negativePreferences "));

            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_report, 0);
            run.settle();
            tapRow(Screens.dialog().getWindow().getDecorView(), "Offensive");
            run.settle();
            assertTrue(tapButton(Screens.dialog().getWindow().getDecorView(), "Report as inappropriate"));
            run.settle();
            assertTrue(HostApp.waitFor(() -> !run.server.flags().isEmpty()));
            assertEquals("i01", run.server.flags().get(0).get("oid"));
        } finally {
            run.stop();
        }
    }

    /**
     * A story's toolbar hands its source page to the browser ("View on web"), saves its image
     * into the downloads folder once storage is allowed, and saves the story to the read-later
     * service that the reader is connected to.
     */
    @Test
    public void viewOnWebSaveImageAndReadLater() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            long uid = HostApp.signIn(run, "saver@example.org", "Sam Saver");
            apiserver.Store.Account later = new apiserver.Store.Account();
            later.service = "laterbox";
            later.userid = "lb-sam";
            later.screenname = "sam";
            run.server.user(uid).accounts.put("laterbox", later);
            assertTrue(HostApp.waitFor(() -> FlipboardManager.getInstance().getUser().getUserState() != null));
            Activity detail = openFirstNewsItem(run);
            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_view_on_web, 0);
            Intent browser = outward(run, detail);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString(), browser.getDataString().endsWith("/article/i01"));

            // Save image asks for storage; the user allows it and the story's image is written to the downloads.
            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_save_image, 0);
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
            shadowOf(run.app).grantPermissions(asked.requestedPermissions);
            detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
            java.io.File image = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS), "546e7a-800x533.png");
            assertTrue(HostApp.waitFor(() -> android.graphics.BitmapFactory.decodeFile(image.getPath()) != null));
            assertEquals(800, android.graphics.BitmapFactory.decodeFile(image.getPath()).getWidth());

            assertEquals("Save to Later Box", String.valueOf(toolbar(detail).getMenu().findItem(R.id.menu_read_later).getTitle()));
            toolbar(detail).getMenu().performIdentifierAction(R.id.menu_read_later, 0);
            assertTrue(HostApp.waitFor(() -> !run.server.user(uid).saved.isEmpty()));
            assertTrue(run.server.user(uid).saved.get(0)[0].endsWith("/article/i01"));
            run.settle();
            assertEquals("Saved to Later Box", lastToast());
        } finally {
            run.stop();
        }
    }

    /** The text of the last toast shown. */
    private static String lastToast() {
        StringBuilder out = new StringBuilder();
        Screens.collect(org.robolectric.shadows.ShadowToast.getLatestToast().getView(), out);
        return out.toString().trim();
    }

    /**
     * "Save for offline reading" in a section's menu refreshes it, fetches its stories' pages
     * and images, and tells when it is done; offline, a story's page then reads back from the cache.
     */
    @Test
    public void syncSectionForOffline() throws Exception {
        AppRun run = AppRun.withServer().launch();
        try {
            Activity section = openNews(run);
            FlipView flip = section.findViewById(R.id.section_flip_view);
            FLToolbar menu = Screens.find(flip.getCurrentView(), FLToolbar.class);
            menu.getMenu().performIdentifierAction(R.id.section_sync_offline, 0);
            run.settle();
            assertEquals(run.app.getString(R.string.sync_complete) + "\n" + run.app.getString(R.string.ok_button) + "\n",
                    Screens.dialogText(Screens.dialog()));
            Screens.tapDialogText(Screens.dialog(), run.app.getString(R.string.ok_button));

            // Offline (no network, the server gone): the first story opens and its page reads back from what the sync cached.
            ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            run.server.stop();
            run.settle();
            ((View) flip.getCurrentView().findViewById(R.id.item_post_tablet_title).getParent()).performClick();
            run.settle();
            WebView article = Screens.find(run.current().getWindow().getDecorView(), WebView.class);
            String url = shadowOf(article).getLastLoadedUrl();
            WebResourceResponse page = shadowOf(article).getWebViewClient().shouldInterceptRequest(article, url);
            assertTrue(url, page != null && new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>City council approves new cycling lanes</h1>"));
        } finally {
            run.stop();
        }
    }

    // ---- steps ------------------------------------------------------------------------------

    private static final int FOLLOW = 0;
    private static final int FOLLOWING = 1;

    /** The News topic, opened from a link as another app or a web page hands it to the app. */
    private static Activity openNews(AppRun run) {
        return openSection(run, "topic/news", "News");
    }

    private static Activity openSection(AppRun run, String remoteId, String title) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsection/" + remoteId + "?feedType=topic&title=" + title));
        link.setClassName(run.app.getPackageName(), "flipboard.service.FlipboardUrlHandler");
        run.start(link);
        run.settle();
        return run.current();
    }

    /** The remote ids of the table of contents that the app last stored on the server. */
    private static List<String> tocOnServer(AppRun run, long uid) {
        List<String> ids = new ArrayList<>();
        JsonElement state = run.server.user(uid).stateData;
        if (state != null) {
            for (JsonElement section : state.getAsJsonObject().getAsJsonArray("tocSections")) {
                ids.add(section.getAsJsonObject().get("remoteid").getAsString());
            }
        }
        return ids;
    }

    /** Taps the row (the nearest clickable view around the text) that shows this text. */
    private static void tapRow(View root, String text) {
        View view = Screens.findText(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the button (a clickable text) that shows this text, case ignored. */
    private static boolean tapButton(View root, String text) {
        if (root instanceof TextView && root.isClickable() && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapButton(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The News topic's newest story, opened by a tap on its page. */
    private static Activity openFirstNewsItem(AppRun run) {
        FlipView flip = openNews(run).findViewById(R.id.section_flip_view);
        View title = flip.getCurrentView().findViewById(R.id.item_post_tablet_title);
        ((View) title.getParent()).performClick();
        run.settle();
        return run.current();
    }

    /** The next activity started for another app (the looper runs, 10 s at most); such intents leave the app. */
    private static Intent outward(AppRun run, Activity from) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started : new Intent[]{shadowOf(from).peekNextStartedActivity(), shadowOf(run.app).peekNextStartedActivity()}) {
                if (started != null && (started.getComponent() == null || !run.app.getPackageName().equals(started.getComponent().getPackageName()))) {
                    return started;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("nothing was handed to another app");
    }

    private static FeedItem newsItem(String id) {
        return FlipboardManager.getInstance().getUser().findSection("topic/news").findItemById(id);
    }

    private static android.widget.Toolbar toolbar(Activity detail) {
        return detail.findViewById(R.id.toolbar);
    }

    private static String titleOnPage(FlipView flip) {
        return ((TextView) flip.getCurrentView().findViewById(R.id.item_post_tablet_title)).getText().toString();
    }

    /** A finger dragged from low on the page to high up, as a user flips to the next page. */
    private static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float from = view.getHeight() * 0.8f;
        float to = view.getHeight() * 0.2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, x, to, 0));
    }
}
