/*
 * Plays one video full screen from the "video_url" extra, usually a video ad, and reports what
 * happens during playback. It sends progress, pauses, resumes, ad clicks and completion to ad
 * metrics, to an optional verification session and to usage events. onCreate reads the intent and
 * resolves the section, feed item, VAST data and ad. onStart builds the views and the player
 * through setupPlayer, and the MediaPlayer callbacks then size the video, start it and end the
 * activity on completion or error. Fields such as firedImpressions, completionPercent and
 * resumePosition carry state between callbacks. finish returns the seek position, a completion
 * flag and the fired-impression flags to the caller.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.gui.FLTextView;
import flipboard.gui.TrackingVideoView;
import flipboard.gui.board.AdMetricsTracker;
import flipboard.gui.dialog.ConfigurableDialogFragment;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionViewTracker;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.ads.MediaControllerView;
import flipboard.ads.VastParser;
import flipboard.ads.VideoAdSession;
import flipboard.resources.Resources2;
import flipboard.service.FLAdManager;
import flipboard.service.FeedItemPreloader;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.util.Log;

import rx.functions.Action1;

public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        View.OnClickListener {
    private static final Log log = Log.getLog("video");
    MediaControllerView adController;
    TrackingVideoView videoView;
    private String sectionId;
    /**
     * Position to seek to when the player is built; -1 means none. It starts from the
     * "vast_resume_position" extra and is overwritten in onSaveInstanceState and on a
     * call-to-action click, so the next setupPlayer picks up where playback stopped.
     */
    private int resumePosition;
    private FeedItem feedItem;
    private Section section;
    private String videoUrl;
    private String articleUrl;
    private String navFrom;
    private String videoType;
    private boolean isPortrait;
    /**
     * Lets onResume tell its first call apart from later ones, so only a later resume that still
     * finds setupDone false ends the activity.
     */
    private boolean firstResume = true;
    private int videoWidth;
    private int videoHeight;
    private ConfigurableDialogFragment loadingIndicator;
    /**
     * Becomes true only when setupPlayer runs to its end without throwing.
     */
    private boolean setupDone;
    /**
     * Set once onPrepared has started the video; finish logs the watched-time metric only when
     * this is true.
     */
    private boolean playbackStarted = false;
    /**
     * Flags handed to every AdMetricsTracker.trackPlaybackProgress call. They come in and go back
     * out through the "video_fired_imp" extra, so a relaunched player continues with the caller's
     * flags instead of fresh ones.
     */
    private boolean[] firedImpressions = new boolean[5];
    private AdMetricValues impressionValues;
    private View vastLabel;
    private Vast vast = null;
    private Ad ad = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Keeps logPlaybackUsage to one event per prepared playback; onPrepared resets it.
     */
    private boolean usageLogged = false;
    private boolean logUsage; // whether we should log view/video usage
    private long startTimeMillis; // play start time
    /**
     * Completion sets it to 100 and an error sets it to 0; otherwise logPlaybackUsage derives it
     * from the position. finish reports the item as completed only when it equals 100.
     */
    private int completionPercent = -1; // how much of the video was played (-1 shows we don't have a value)
    /**
     * Zero until onPrepared runs, and logPlaybackUsage reads zero as 0% played to avoid dividing
     * by it.
     */
    private int duration = 0;

    private boolean openedFromBriefing = false;

    // Verification SDK
    private VideoAdSession verificationSession = null;

    /**
     * Watches network state until the activity is destroyed so playback recovers when the
     * connection returns. If nothing has played yet (position 0 or less), the whole player is
     * rebuilt through loadVideo; otherwise the existing view simply starts again. Without a URL
     * nothing is subscribed.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (videoUrl != null) {
            FlipboardManager.getInstance().getNetworkManager().getNetworkStateEvents().compose(
                    LifecycleBindings.bindUntilActivityDestroy(this))
                    .subscribe(new Action1<NetworkState>() {
                        @Override
                        public void call(NetworkState state) {
                            onNetworkState(state);
                        }

                        public void onNetworkState(NetworkState state) {
                            if (state instanceof NetworkAvailable) {
                                if (videoView.getCurrentPosition() <= 0) {
                                    loadVideo(Uri.parse(videoUrl));
                                } else {
                                    videoView.start();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        interactionEnabled = false;

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortrait = intent.getBooleanExtra("extra_is_portrait", false);
        // -1 marks "no saved position"; setupPlayer gives this value priority over the
        // "vast_seek_to" extra.
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        if (sectionId != null) {
            // An id the user has no section for gets a new placeholder section, so the section is
            // non-null whenever an id was passed.
            section = FlipboardManager.getInstance().getUser().findSection(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);

                // Register a placeholder section for an unknown id
                flipboardManager.getUser().addSection(section);
            }
        }

        if (videoUrl == null) {
            log.error("No URL given");
            finish();
        }

        String feedItemId = intent.getStringExtra("feed_item_id");
        // The feed item, and with it vast and ad, is resolved only when both the item id and a
        // section exist; otherwise all three stay null and the VAST label, click handling and
        // verification session are skipped.
        if ((feedItemId != null) && (section != null)) {
            feedItem = section.findItemById(feedItemId);
            feedItem = FeedItemPreloader.resolveActivityItem(feedItem);
        }

        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }

        impressionValues = intent.getParcelableExtra("impressionValues");
        // A missing extra falls back to a fresh all-false array of the same size as the field's
        // default.
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }

        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);

        // Pairs with the logItemViewed call in onDestroy, which uses the same logUsage flag.
        if (logUsage) {
            DetailActivity.logItemEntered(feedItem, section, navFrom);
        }
    }

    /**
     * Allows the user's rotation here; setupPlayer then replaces this request with a sensor
     * portrait or landscape lock taken from the intent.
     */
    @Override
    public void updateOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * A click on the video view only shows the controller. It does nothing under the alternate
     * flow, and also does nothing while paused or finishing, so the controller never appears on a
     * window that is going away.
     */
    @Override
    public void onClick(View v) {
        if (flipboardManager.getHasAlternateFlow()) {
            return;
        }

        if (adController != null && resumed && !isFinishing()) {
            adController.show();
        }
    }

    /**
     * Releases audio focus and reports 100% progress with the full duration. It then sets
     * completionPercent before dismiss, so logPlaybackUsage records 100 instead of computing a
     * value from the position.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        AdMetricsTracker.trackPlaybackProgress(feedItem, 100, impressionValues, verificationSession, mp.getDuration(), this, VastParser.getTracking(vast), firedImpressions, true, openedFromBriefing);
        completionPercent = 100;
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("Error playing video ad: %d, %d", what, extra);
        // Setting 0 here stops logPlaybackUsage from deriving a percentage from wherever the
        // failed player stopped.
        completionPercent = 0;
        dismiss();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion as well.
        return true;
    }

    /**
     * Stores the size and duration and registers for later size changes. When the view exists, it
     * fits the video to the current orientation, starts playback and shows the controller.
     * Resetting usageLogged and stamping startTimeMillis makes logPlaybackUsage measure time spent
     * from this start.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        duration = mp.getDuration();
        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (videoView != null) {
            int orientation = getOrientationType();
            videoView.setVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabel(orientation);
            adController.setEnabled(true);
            usageLogged = false;
            startTimeMillis = System.currentTimeMillis();
            videoView.start();
            //show the controller when the video is started
            adController.show();
            // While the reported size is 0 by 0 the loading dialog stays up; onVideoSizeChanged
            // dismisses it once real dimensions arrive. Nulling the field stops a second dismiss.
            if (videoHeight > 0 && videoWidth > 0 && loadingIndicator != null) {
                loadingIndicator.dismiss();
                loadingIndicator = null;
            }
            playbackStarted = true;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        this.videoHeight = height;
        this.videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0 && loadingIndicator != null) {
            loadingIndicator.dismiss();
            loadingIndicator = null;
        }
        int orientation = getOrientationType();
        videoView.setVideoSize(width, height, orientation);
        updateVastLabel(orientation);
    }

    /**
     * The VAST label shows only in portrait. Landscape and square hide it with GONE so it takes no
     * space below the video; it starts INVISIBLE until the first call here.
     */
    private void updateVastLabel(int orientation) {
        if (vastLabel != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                vastLabel.setVisibility(View.VISIBLE);
            } else {
                vastLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared exit for completion and error: usage is logged before finish so the event reflects
     * the state at the end of playback.
     */
    private void dismiss() {
        activityUsageLog.debug("VideoActivity dismiss");
        logPlaybackUsage();
        finish();
    }

    /**
     * Logs the watched-time metric only if playback started. It posts the section's active time,
     * meaning activeTime plus the time since the last resume; for example 5000 ms active and a
     * resume 2000 ms ago posts 7000. Position and completion go into the result only when a player
     * view exists. The verification session is finished and cleared, so no later callback reaches
     * it.
     */
    @Override
    public void finish() {
        if (playbackStarted && impressionValues != null) {
            long totalTime = videoView.getTotalWatchedTime();
            FLAdManager.logAdMetricAt(impressionValues.getPlayback_duration(), totalTime, null,
                    false, null, openedFromBriefing);
        }
        Intent result = new Intent();
        long now = activeTime;
        if (resumeTime > 0) {
            now += System.currentTimeMillis() - resumeTime;
        }

        if (section != null) {
            SectionViewTracker.events.post(new SectionKey(section.getRemoteId(), now));
        }

        if (videoView != null) {
            result.putExtra("vast_seek_to", videoView.getCurrentPosition());
            result.putExtra("result_data_playback_completed", completionPercent == 100);
        }

        if (verificationSession != null) {
            verificationSession.finishSession();
        }
        verificationSession = null;

        result.putExtra("video_fired_imp", firedImpressions);
        setResult(3, result);
        super.finish();

        // Runs right after super.finish so the exit animation becomes a fade-out.
        overridePendingTransition(0, Resources2.Anim.fade_out);
    }

    /**
     * Runs on every start, so coming back from the background rebuilds the player and seeks to
     * resumePosition if one was saved.
     */
    @Override
    public void onStart() {
        activityUsageLog.debug("VideoActivity onStart");
        super.onStart();
        loadVideo(Uri.parse(videoUrl));
    }

    @Override
    protected void onResume() {
        activityUsageLog.debug("VideoActivity onResume");
        super.onResume();

        // setupPlayer runs from onStart before onResume, so by the second resume a setupPlayer
        // that threw is caught here.
        if (!firstResume && !setupDone) {
            //if setup is still not done after the first onresume, finish
            finish();
        }

        firstResume = false;
        // Fullscreen is reapplied on every resume rather than only once.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void loadVideo(Uri uri) {
        setupPlayer(uri);
    }

    /**
     * Orientation comes from the display size rather than the configuration. For example, 1080 by
     * 1920 gives portrait, 1920 by 1080 gives landscape, and equal sides give square.
     */
    private int getOrientationType() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_LANDSCAPE;
        Point size = new Point();
        display.getSize(size);
        if (size.x == size.y) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (size.x < size.y) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        View rootView = getRootView();
        // Forces a relayout of the root after rotation before the video is resized. Before
        // onPrepared the stored size is still 0 by 0.
        if (rootView != null) {
            rootView.requestLayout();
            rootView.invalidate();
        }
        if (videoView != null) {
            int orientation = getOrientationType();

            videoView.setVideoSize(videoWidth, videoHeight, orientation);
            updateVastLabel(orientation);
        }
    }

    /**
     * Locks orientation to the intent's portrait or landscape and shows a loading dialog. It
     * centres the video view, aligns the controller to the bottom, start and end of the video, and
     * places the optional VAST label below it. It then sets the URI and seek position, starts any
     * verification session and requests audio focus. Any exception is only logged, which leaves
     * setupDone false so onResume later finishes the activity.
     */
    private void setupPlayer(Uri uri) {
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Dismissed by onPrepared or onVideoSizeChanged once a nonzero video size is known.
        loadingIndicator = new ConfigurableDialogFragment();
        loadingIndicator.showInActivity(this, "loading");
        try {
            setContentView(Resources2.Layout2.video_landscape);
            RelativeLayout frameLayout = (RelativeLayout) findViewById(Resources2.Id.video_landscape_layout);
            frameLayout.setBackgroundColor(ContextCompat.getColor(this, Resources2.ColorRes.true_black));
            RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // A touch toggles the controller, with the same resumed-and-not-finishing guard as
            // onClick.
            videoView = new TrackingVideoView(this, new TrackingVideoView.TouchListener() {
                @Override
                public void onTouch() {
                    if (resumed && !isFinishing()) {
                        // toggle the controller
                        if (adController.isShowing()) {
                            adController.hide();
                        } else {
                            adController.show();
                        }
                    }
                }
            }, new TrackingVideoView.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Progress events pass the item's VAST tracking data, as completion and pause
                    // do.
                    AdMetricsTracker.trackPlaybackProgress(feedItem, progress, impressionValues, verificationSession, videoView.getDuration(), VideoActivity.this, VastParser.getTracking(vast), firedImpressions, true, openedFromBriefing);
                }
            });
            frameLayout.addView(videoView, videoLayoutParams);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnClickListener(this);
            // A generated id is needed because the controller and the VAST label are positioned by
            // rules that refer to the video view's id.
            videoView.setId(View.generateViewId());
            // Each controller action is forwarded to the video view, the verification session and
            // the ad metrics. Start resumes the session and logs the resume metric, pause pauses
            // the session and tracks the pause, and the controller's resume callback reports only
            // a rewind through trackRewind.
            adController = new MediaControllerView(this, new MediaControllerView.MediaPlayerController() {
                @Override
                public void start() {
                    videoView.start();
                    if (verificationSession != null) {
                        verificationSession.resumeSession();
                    }
                    if (impressionValues != null) {
                        FLAdManager.logAdMetric(impressionValues.getResume(), ad, true, openedFromBriefing);
                    }
                }

                @Override
                public void pause() {
                    videoView.pause();
                    if (verificationSession != null) {
                        verificationSession.pause();
                    }
                    AdMetricsTracker.trackPause(impressionValues, ad, VastParser.getTracking(vast), openedFromBriefing);
                }

                @Override
                public void resume() {
                    AdMetricsTracker.trackRewind(impressionValues, ad, openedFromBriefing);
                }

                @Override
                public void seekTo(int pos) {
                    videoView.seekTo(pos);
                }

                @Override
                public int getDuration() {
                    return videoView.getDuration();
                }

                @Override
                public int getCurrentPosition() {
                    return videoView.getCurrentPosition();
                }

                @Override
                public boolean isPlaying() {
                    return videoView.isPlaying();
                }

                @Override
                public int getBufferPercentage() {
                    return videoView.getBufferPercentage();
                }
            });
            adController.bindListeners();
            RelativeLayout.LayoutParams controllerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            controllerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
            controllerLayoutParams.addRule(RelativeLayout.ALIGN_START, videoView.getId());
            controllerLayoutParams.addRule(RelativeLayout.ALIGN_END, videoView.getId());
            frameLayout.addView(adController, controllerLayoutParams);

            videoView.setVideoURI(uri);

            // resumePosition wins whenever it is 0 or more; "vast_seek_to" is used only when
            // positive. For example, resumePosition -1 with an extra of 12000 seeks to 12000,
            // while resumePosition 0 seeks to 0 and ignores the extra.
            int resumeTime = -1;
            Intent intent = getIntent();
            if (intent != null) {
                resumeTime = intent.getIntExtra("vast_seek_to", -1);
            }
            if (this.resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (resumeTime > 0) {
                videoView.seekTo(resumeTime);
            }

            // The label appears only for VAST items and stays INVISIBLE until updateVastLabel runs
            // at prepare time.
            if (feedItem != null && feedItem.isVast()) {
                vastLabel = getLayoutInflater().inflate(Resources2.Layout2.vast_label, null);
                vastLabel.setVisibility(View.INVISIBLE);
                FLTextView callToAction = (FLTextView) vastLabel.findViewById(Resources2.Id.vast_call_to_action);
                FLTextView advertisement = (FLTextView) vastLabel.findViewById(Resources2.Id.vast_video_label);
                TextView caption = (TextView) vastLabel.findViewById(Resources2.Id.vast_video_caption);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                String text = feedItem.getReason() != null ? feedItem.getReason().getText() : "";
                // An empty reason hides the label with INVISIBLE, which keeps its space in the
                // label layout.
                if (TextUtils.isEmpty(text)) {
                    advertisement.setVisibility(View.INVISIBLE);
                } else {
                    advertisement.setText(text);
                }

                DisplayUtil.setTextOrHide(caption, feedItem.getCaption());

                text = feedItem.getCta_text();
                if (TextUtils.isEmpty(text)) {
                    callToAction.setVisibility(View.INVISIBLE);
                } else {
                    callToAction.setText(text);
                    // A click saves the current position into resumePosition, so the onStart that
                    // follows a return from the click target seeks back to it. It then logs the
                    // click and hands it to FLAdManager, and only does so when an ad exists.
                    callToAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ad != null) {
                                resumePosition = videoView.getCurrentPosition();
                                FLAdManager.logAdClick(feedItem.getClickValue(), VastParser.getClickTracking(vast), ad, openedFromBriefing);
                                FLAdManager.handleAdClick(VideoActivity.this, section, ad, VastParser.getClickThrough(vast));
                            }
                        }
                    });
                }
                layoutParams.addRule(RelativeLayout.BELOW, videoView.getId());
                frameLayout.addView(vastLabel, layoutParams);
            }

            if (ad != null) {
                // A verification session exists only for ads with verification scripts. It reports
                // "loaded" only when VAST data is also present, once buffering reaches 100
                // percent. The callback is attached before startSession.
                if (ad.vendor_verification_scripts != null) {
                    verificationSession = VideoAdSession.create(getRootView(), this, ad.vendor_verification_scripts);
                    if (vast != null) {
                        videoView.setBufferingUpdateCallback(new TrackingVideoView.BufferingListener() {
                            @Override
                            public void onBufferingUpdate(int percentBuffered) {
                                if (percentBuffered >= 100 && verificationSession != null) {
                                    verificationSession.sendLoaded(true);
                                }
                            }
                        });
                    }
                    verificationSession.startSession();
                }
            }

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // Focus changes are ignored, so losing focus to another app does not pause
                // playback through this listener; focus is given back in onPause and onCompletion.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        //do nothing
                    }
                };
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            setupDone = true;
        } catch (Exception e) {
            log.errorThrowable(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Acts only once a duration is known, meaning the player is prepared. It pauses and keeps
        // the position in resumePosition, which the next setupPlayer seeks to.
        if (videoView != null && videoView.getDuration() > 0) {
            // save current resumePosition in case we get killed.
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            state.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        activityUsageLog.debug("VideoActivity onPause");
        // Audio focus is released at once, while the pause and usage log are posted through
        // flipboardManager; they act only if the video is still playing when the runnable runs.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        flipboardManager.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    logPlaybackUsage();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        activityUsageLog.debug("VideoActivity onPause");
        // The collapse metric is logged only when the item carries video metric values. Usage is
        // logged before the back press leaves, while the position is still readable.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            FLAdManager.logAdMetric(feedItem.getVideoInfo().metric_values.getCollapse(), ad, true, openedFromBriefing);
        }
        if (verificationSession != null) {
            verificationSession.collapse();
        }

        logPlaybackUsage();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (adController != null && adController.isShowing()) {
            adController.hide();
        }
        // Without a video view the watched time is reported as 0.
        long watchedTime = videoView != null ? videoView.getTotalWatchedTime() : 0;
        activityUsageLog.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", watchedTime);
        activityUsageLog.debug("VideoActivity activeTime: %s seconds", activeTime / 1000.0);
        activityUsageLog.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTime) / 1000.0);

        // Closes the usage pair opened by logItemEntered in onCreate.
        if (logUsage) {
            DetailActivity.logItemViewed(feedItem, section, false, 1, 1, watchedTime, null);
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "video";
    }

    /**
     * Submits one playback event, only for the "type_h264" video type and at most once per
     * prepared playback. If completionPercent is still -1, it is derived from the position; for
     * example, position 30000 of duration 120000 gives 25, and a duration of 0 gives 0. Time spent
     * is counted from the start stamped in onPrepared.
     */
    void logPlaybackUsage() {
        if ("type_h264".equals(videoType) && !usageLogged) {
            usageLogged = true;

            long timeSpent = System.currentTimeMillis() - startTimeMillis;
            if (completionPercent == -1) {
                completionPercent = (duration == 0) ? 0 : (videoView.getCurrentPosition() * 100) / duration;
            }

            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            event.set(CommonEventData.section_id, sectionId)
                    .set(CommonEventData.url, articleUrl)
                    .set(CommonEventData.nav_from, navFrom)
                    .set(CommonEventData.success, completionPercent)
                    .set(CommonEventData.time_spent, timeSpent);

            // Item-specific properties are added only when a feed item was resolved in onCreate.
            if (feedItem != null) {
                event.set(CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(CommonEventData.item_partner_id, feedItem.getArticlePartnerID());
            }
            event.submit();
        }
    }
}
