/*
 * Plays one YouTube video in an embedded player fragment, building on the section and item lookup
 * of its parent class. onCreate reads the video id from the extras, strips any query part and adds
 * the player fragment. The player callbacks then cue the video, link fullscreen to the toolbar and
 * immersive mode, and recover from setup errors through a dialog whose result re-initializes the
 * fragment. On tablets, a two-finger pinch that spreads no more than 10% closes the activity.
 * finish reports the time viewed for the section.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewTracker;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.Log;
import flipboard.util.YouTubeHelper;

public class YouTubePlayerActivity extends SectionItemActivity
        implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {
    private static Log log = YouTubeHelper.log;
    private YouTubePlayer player;
    private YouTubePlayerSupportFragment playerFragment;
    private Dialog errorDialog;
    private String videoId;
    private FLToolbar toolbar;
    /**
     * pinchDistance holds the gap between the first two pointers from the latest multi-touch
     * event. pinchBaseDistance holds that gap from when the second finger landed, and 0 means no
     * pinch is in progress.
     */
    private double pinchDistance;
    private double pinchBaseDistance;
    /**
     * Read from the extras. It gates logItemEntered in onCreate and logItemViewed in onDestroy, so
     * both are logged or neither is.
     */
    private boolean logUsage;
    /**
     * Set by onFullscreen and read by onPlaying to reapply the matching display mode.
     */
    boolean fullscreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity");
        // The activity needs either a resolved item or intent extras, and it closes when both are
        // missing.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }
        setBottomSheetEnabled(true);
        setContentView(Resources2.Layout2.youtube_player);
        toolbar = (FLToolbar) findViewById(Resources2.Id.toolbar);
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }
        if (videoId != null) {
            // Drop any query part after the video id
            int queryStart = videoId.indexOf('?');
            if (queryStart >= 0) {
                videoId = videoId.substring(0, queryStart);
            }
        }
        if (videoId == null && currentItem == null) {
            finish();
        }
        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createPlayer(this);
        }
        if (extras != null) {
            String from = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            if (logUsage) {
                DetailActivity.logItemEntered(currentItem, section, from);
            }
        }
        // The player goes into video_container, the same view that getContentView returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(Resources2.Id.video_container, playerFragment);
        transaction.commit();
    }

    @Override
    public View getContentView() {
        return getRootView().findViewById(Resources2.Id.video_container);
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // A recoverable error shows the library's dialog with request code 1, and its result is
        // handled in onActivityResult. The isShowing check keeps two dialogs from stacking.
        if (result.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = result.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            // Errors that cannot be recovered are shown as a long toast, with the result's text
            // formatted into the error_player string.
            String errorMessage = String.format(getString(Resources2.StringRes.error_player), result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the code given to getErrorDialog.
        if (requestCode == 1) {
            Log.MAIN.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", YouTubePlayerActivity.this);
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        this.player = player;
        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);
        player.setOnFullscreenListener(this);
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                // Each time playback starts, the display mode that matches the last fullscreen
                // state is applied again.
                if (fullscreen) {
                    DisplayUtil.setImmersive(YouTubePlayerActivity.this);
                } else {
                    DisplayUtil.clearImmersive(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onBuffering(boolean b) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onSeekTo(int i) {

            }

            @Override
            public void onStopped() {

            }
        });
        // A restored player keeps its own state, so the video is cued only on a fresh
        // initialization. cueVideo loads the video without starting playback.
        if (!restored) {
            player.cueVideo(videoId);
        }
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // The toolbar is hidden before immersive mode is entered, and shown again only after
        // immersive mode is cleared.
        if (fullscreen) {
            hideToolbar();
            DisplayUtil.setImmersive(this);
        } else {
            DisplayUtil.clearImmersive(this);
            showToolbar();
        }
    }

    @Override
    protected void onPause() {
        // An IllegalStateException from the player is logged, so super.onPause still runs.
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            Log.MAIN.errorThrowable(e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The player is released and nulled before super.onDestroy, so no later callback uses it.
        if (player != null) {
            player.release();
            player = null;
        }
        if (logUsage) {
                // Logs the view with both counts set to 1 and the time accumulated in activeTime.
                DetailActivity.logItemViewed(currentItem, section, false, 1, 1, activeTime, null);
        }

        super.onDestroy();
    }

    /**
     * The empty body saves no state, not even the superclass's, and the annotation silences the
     * lint check for the missing super call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        // The toolbar looked up in onCreate is replaced with getToolbar(), and setup stops if that
        // returns null.
        toolbar = getToolbar();
        if (toolbar == null) return;
        toolbar.setHeader(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();
        if (currentItem != null) {
            FeedItem item = currentItem.getPrimaryItem();
            // The last argument is true only when neither the opened_from_briefing extra nor
            // openedFromSeneca is set.
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.setFeedItemMenu(
                    section,
                    item,
                    true,
                    true,
                    currentItem,
                    "detail",
                    (!openedFromBriefing) && (!openedFromSeneca)
            );
            // The toolbar's menu is passed to super.onCreateOptionsMenu only when there is an
            // item.
            super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected void onBackHandled() {
        // Leaving by back uses no enter animation and a fade-out exit.
        overridePendingTransition(0, Resources2.Anim.fade_out);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pinch-to-close runs only on tablets, and other devices dispatch touches unchanged.
        if (FlipboardManager.getInstance().isTablet()) {
            final int action = event.getAction();
            if (event.getPointerCount() >= 2) {
                double dx = Math.abs(event.getX(0) - event.getX(1));
                double dy = Math.abs(event.getY(0) - event.getY(1));
                // For example, pointers at (100,100) and (400,500) give dx 300 and dy 400, so the
                // distance is 500.
                pinchDistance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            }
            if ((event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN)
                    || action == 261 /* second pointer down */) {
                pinchBaseDistance = pinchDistance;
            }
            // When a finger lifts during a pinch, the activity closes unless the fingers spread
            // past 110% of the base. With a base of 500 the limit is 550, so ending at 520 closes
            // the activity and ending at 600 does not. The base is then reset, so the next gesture
            // starts fresh.
            if ((action == MotionEvent.ACTION_UP) || ((action & 6) == 6 /* pointer up */)) {
                if (pinchBaseDistance > 0) {
                    if (pinchDistance <= pinchBaseDistance * 1.1) {
                        finish();
                        return true;
                    }
                }
                pinchBaseDistance = 0;
            }
            // Events with more than one pointer never reach the views, so the player does not see
            // the pinch.
            if (event.getPointerCount() > 1) {
                return false;
            }
            // An IllegalArgumentException thrown during dispatch is logged, and the event is
            // reported as unhandled.
            try {
                return super.dispatchTouchEvent(event);
            } catch (IllegalArgumentException e) {
                Log.MAIN.errorThrowable(e);
                return false;
            }
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        // The view duration adds the current resumed stretch to activeTime. For example, 30000 ms
        // of activeTime plus a resume 5000 ms ago gives 35000, while a resumeTime of 0 adds
        // nothing.
        long pageviewDuration = activeTime;
        if (resumeTime > 0) {
            pageviewDuration += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            // The section's remote id and the duration are posted to SectionViewTracker.events.
            SectionViewTracker.events.post(new SectionKey(section.getRemoteId(), pageviewDuration));
        }
        // Sets result code 3 with an empty intent before the activity finishes.
        setResult(3, result);
        super.finish();
    }
}
