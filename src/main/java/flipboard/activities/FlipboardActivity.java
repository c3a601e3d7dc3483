package flipboard.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.customtabs.CustomTabsSession;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.OutsideLifecycleException;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.app.flipping.PageTexture;
import flipboard.app.flipping.ScreenshotPool;
import flipboard.flip.FlipView;
import flipboard.gui.ProgressToast;
import flipboard.gui.ReportIssueView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.DismissableProgressDialog;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.model.FeedItem;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.JiraClient;
import flipboard.service.Section;
import flipboard.toolbox.events.ActivityLifecycleProvider;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.Callback;
import flipboard.util.Log;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * The activity every screen of the app stands on: it publishes its lifecycle as an rx stream,
 * hands activity results to the listener given with the request, and holds the toolbar, the toast,
 * the progress dialog, the bottom sheet around the content, the back-press listeners, the
 * swipe-back gesture, how long the screen was in front, and what the screen shows (its section and
 * items) for the code that acts on it.
 */
public class FlipboardActivity extends AppCompatActivity implements ActivityLifecycleProvider, LifecycleProvider<ActivityEvent> {
    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static final String EXTRA_WIDGET_TAP_TYPE = "extra_widget_tap_type";
    protected static final Log activityUsageLog = Log.getLog("activity_usage");

    /**
     * Weak references let finished activities be collected. Every access locks the list itself.
     */
    private static final List<WeakReference<FlipboardActivity>> instances = new ArrayList<>();

    /** Asked before the activity handles a back press; true takes the press. */
    public interface BackPressListener {
        boolean handleBackPress();
    }

    /**
     * Gets the result of an activity started with {@link #startActivityForCallback}.
     */
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /** Told when the reading session that this activity handed to a custom tab has ended. */
    public interface ServiceListener {
        void onSessionEnded();
    }

    /** Whether the swipe-back gesture of this screen is on; screens that pan or page turn it off. */
    public boolean interactionEnabled = true;
    /** Started from a screen of this app (rather than a widget, a link or the launcher). */
    public boolean launchedByFlipboard;
    public boolean openedFromSeneca;
    protected boolean openedFromBriefing;
    /** Milliseconds this screen spent in front, up to its last pause. */
    protected long activeTime;
    /** When the screen last came to the front, 0 while it is paused. */
    protected long resumeTime;
    public ServiceListener serviceListener;
    private BottomSheetLayout mBottomSheetLayout;
    protected CustomTabsSession customTabSession;
    /** Runs work on the main thread, after what it is doing now. */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean bottomSheetEnabled;
    private boolean interactionLocked;
    private boolean touchesBlocked;
    private ViewGroup rootLayout;
    private FlipView flipView;
    private GestureDetector swipeBackDetector;
    private final List<BackPressListener> backPressListeners = new ArrayList<>();
    private final PublishSubject<PermissionResult> permissionResults = PublishSubject.create();
    /**
     * Codes are masked to 0..255, so after 1, 2 … 255 the 256th request gets 256 & 0xff = 0 and
     * codes repeat.
     */
    private int nextPermissionRequest = 1;
    /**
     * A BehaviorSubject hands a late subscriber the last event at once, so bindToLifecycle knows
     * the stage it was bound in.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    /**
     * There is one listener per request code; starting again with a code still pending replaces
     * the earlier listener.
     */
    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<>();
    private final LoadingState loadingState = new LoadingState();
    public FlipboardManager flipboardManager;
    /** Between onResume and onPause. */
    public boolean resumed;
    private boolean visible;
    protected FLToolbar toolbar;
    private ProgressToast toast;
    private Dialog progressDialog;

    /** When true, finishing slides this screen out and the one below back in. */
    public boolean useDefaultTransition = true;

    /** Closes the screen when the app quits (sign-out, or the PIN screen left without a PIN). */
    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which restores fragments that may already read it.
        flipboardManager = FlipboardManager.getInstance();
        super.onCreate(savedInstanceState);
        // CREATE goes out after the super call, like the other setup events.
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        synchronized (instances) {
            instances.add(new WeakReference<>(this));
        }
        Intent intent = getIntent();
        launchedByFlipboard = intent.getBooleanExtra("launched_by_flipboard_activity", false);
        openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false);
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", false);
        // Overridable, for screens that keep their orientation.
        updateOrientation();
        applyFullscreen();
        swipeBackDetector = new GestureDetector(this, new SwipeBackListener());
        IntentFilter quitFilter = new IntentFilter("flipboard.app.QUIT");
        // From API 33 the receiver is registered not exported, so only this app's own broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(quitReceiver, quitFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(quitReceiver, quitFilter);
        }
        // Whichever way the app is entered, a build that asks for a PIN shows the PIN screen
        // (the launcher's) first.
        if (!(this instanceof LaunchActivity) && needsPin()) {
            // LaunchActivity is left out, or it would start itself again and again.
            startActivity(new Intent(this, LaunchActivity.class));
            // finish doesn't stop a subclass's onCreate, which goes on after super returns.
            finish();
        }
    }

    /**
     * Builds whose config lists PINs open only after one of them was entered (the last accepted
     * one is kept as "last_used"); without PINs in the config every PIN passes.
     */
    protected boolean needsPin() {
        return !flipboardManager.isValid(flipboardManager.getPreferences().getString("last_used", ""));
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        flipboardManager.onActivityStarted(this);
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onStop() {
        // STOP goes out before the super call, like the other teardown events.
        lifecycleSubject.onNext(ActivityEvent.STOP);
        visible = false;
        flipboardManager.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        flipboardManager.setCurrentActivity(this);
        lifecycleSubject.onNext(ActivityEvent.RESUME);
        resumeTime = System.currentTimeMillis();
        // Coming back to the front ends a reading session handed to a custom tab.
        ServiceListener listener = serviceListener;
        if (listener != null) {
            serviceListener = null;
            listener.onSessionEnded();
        }
    }

    @Override
    protected void onPause() {
        // A screen resumed at 10000 ms and paused at 13500 ms adds 3500 ms. With resumeTime 0
        // nothing is added twice.
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
            resumeTime = 0;
        }
        // Teardown events go out before the super call, setup events after it.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        synchronized (instances) {
            // Walks backwards so removing by index skips nothing. References to collected
            // activities are dropped as well.
            for (int i = instances.size() - 1; i >= 0; i--) {
                FlipboardActivity activity = instances.get(i).get();
                if (activity == null || activity == this) {
                    instances.remove(i);
                }
            }
        }
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        // onCreate registers on every path, even when the PIN check finishes the screen, so
        // unregistering doesn't throw.
        unregisterReceiver(quitReceiver);
        // Keeps the progress dialog from outliving the activity's window.
        dismissProgressDialog();
        super.onDestroy();
    }

    /** Calls the callback with each live activity of the given class. */
    public static <T extends FlipboardActivity> void forEachInstance(Class<T> type, Callback<T> callback) {
        // Callbacks run on a copy outside the lock, so they may start or finish activities, which
        // change the list.
        List<T> found = new ArrayList<>();
        synchronized (instances) {
            for (WeakReference<FlipboardActivity> ref : instances) {
                FlipboardActivity activity = ref.get();
                // isInstance is false for null, which skips cleared references.
                if (type.isInstance(activity)) {
                    found.add(type.cast(activity));
                }
            }
        }
        for (T activity : found) {
            callback.onResult(activity);
        }
    }

    // ---- what the screen is

    /** The name under which usage events report this screen. */
    public String getScreenName() {
        // This defaults to the simple class name through getActivityName and usageScreenName;
        // subclasses may override any of the three.
        return getActivityName();
    }

    public String getActivityName() {
        return usageScreenName();
    }

    /** The section this screen shows, if any. */
    public Section getSection() {
        return null;
    }

    /** The items this screen shows, if any. */
    public List<FeedItem> getFeedItems() {
        return Collections.emptyList();
    }

    /** The article address a bug report about this screen names. */
    protected String getAmlUrl() {
        return null;
    }

    /** The view that shows this screen's content. */
    public View getContentView() {
        return getRootView();
    }

    public CustomTabsSession getCustomTabSession() {
        return customTabSession;
    }

    // ---- window

    /** Phones stay upright; tablets turn with the device. */
    protected void updateOrientation() {
        if (FlipboardManager.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Hides the status bar when the "fullscreen" setting is on. */
    public void applyFullscreen() {
        SharedPreferences prefs = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        if (prefs.getBoolean("fullscreen", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Colours the status bar like the given view's background. */
    public void setStatusBarColor(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable background = view.getBackground();
            // A background that isn't a plain colour gives a black status bar. Below Lollipop
            // nothing changes.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.BLACK;
            getWindow().setStatusBarColor(color);
        }
    }

    public void setupToolbar(FLToolbar toolbar) {
        setToolbar(toolbar);
    }

    // ---- content and bottom sheet

    public boolean getBottomSheetEnabled() {
        return bottomSheetEnabled;
    }

    /** Set before setContentView: the content then sits in a layout that can show a bottom sheet. */
    public void setBottomSheetEnabled(boolean enabled) {
        bottomSheetEnabled = enabled;
    }

    public boolean canShowBottomSheet() {
        return mBottomSheetLayout != null;
    }

    public BottomSheetLayout getBottomSheetLayout() {
        return mBottomSheetLayout;
    }

    /** Called when a sheet shown in this activity's bottom sheet layout goes away. */
    public void onDismissed() {
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against a FrameLayout without attaching keeps the root's layout attributes as
        // layout params instead of dropping them.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, new FrameLayout(this), false));
    }

    @Override
    public void setContentView(View view) {
        // A view without layout params fills the screen.
        setContentView(view, view.getLayoutParams() != null ? view.getLayoutParams()
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Read at each call, so enabling the sheet after setContentView has no effect until the
        // next call.
        if (bottomSheetEnabled) {
            mBottomSheetLayout = new BottomSheetLayout(this);
            // The given params are not used here; the content fills the sheet layout.
            mBottomSheetLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mBottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                    FlipboardActivity.this.onDismissed();
                }
            });
            super.setContentView(mBottomSheetLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout = mBottomSheetLayout;
        } else {
            // Clears a sheet layout from an earlier call, so canShowBottomSheet turns false.
            mBottomSheetLayout = null;
            super.setContentView(view, params);
            rootLayout = (ViewGroup) findViewById(android.R.id.content);
        }
    }

    /** The layout that holds this screen's content (the bottom sheet layout when there is one). */
    public ViewGroup getRootView() {
        if (rootLayout == null) {
            rootLayout = (ViewGroup) findViewById(android.R.id.content);
        }
        return rootLayout;
    }

    public void setFlipView(FlipView flipView) {
        this.flipView = flipView;
    }

    /** A picture of the page in front (of the flip view when the screen has one), or null. */
    public PageTexture getCurrentPage() {
        View page = flipView != null ? flipView.getCurrentView() : null;
        if (page == null) {
            page = getRootView();
        }
        if (page == null) {
            return null;
        }
        // The picture is drawn on white.
        return ScreenshotPool.getInstance(this, Color.WHITE).createScreenshot(page);
    }

    // ---- dialogs

    public OptionDialogFragment createOkDialog(int titleRes, int messageRes) {
        OptionDialogFragment dialog = new OptionDialogFragment();
        dialog.setTitleRes(titleRes);
        dialog.setMessageRes(messageRes);
        dialog.setPositiveTextRes(R.string.ok_button);
        return dialog;
    }

    // ---- bug reports

    /**
     * Shows the bug report form with a picture of this screen (or the given one) and sends the
     * report when confirmed.
     */
    public void reportIssue(final JiraClient.Issue issue, Uri screenshot) {
        final Uri image = screenshot != null ? screenshot : saveScreenshot();
        // A screen that isn't laid out yet, or a failed save, shows no form.
        if (image == null) {
            return;
        }
        final ReportIssueView form = (ReportIssueView) LayoutInflater.from(this).inflate(R.layout.report_issue, null);
        form.restoreFromIssue(image, getAmlUrl() != null, issue);
        showDialogBuilder(new FLAlertDialog.AlertDialogBuilder(this)
                .setCustomView(form)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JiraClient.Issue report = form.buildIssue();
                        // When buildIssue gives null, nothing is sent.
                        if (report != null) {
                            // The result of the submission is ignored.
                            JiraClient.submitReport(report, image, getSection()).subscribe(new EmptySubscriber<JiraClient.SubmitResult>());
                        }
                    }
                }));
    }

    /** Draws this screen into a PNG in the cache and gives its address, or null. */
    private Uri saveScreenshot() {
        View root = getWindow().getDecorView();
        // createBitmap throws on a zero width or height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The same file each time, so a new report overwrites the previous picture.
        File file = new File(getCacheDir(), "report_issue_screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            activityUsageLog.warn("screenshot not saved: %s", e);
            return null;
        } finally {
            // Recycled on success and on failure; only the file is used after this.
            bitmap.recycle();
        }
        return Uri.fromFile(file);
    }

    // ---- back

    public void addBackPressListener(BackPressListener listener) {
        backPressListeners.add(listener);
    }

    public void removeBackPressListener(BackPressListener listener) {
        backPressListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // The newest listener is asked first.
        for (int i = backPressListeners.size() - 1; i >= 0; i--) {
            // The first listener that returns true ends the press; older listeners aren't asked.
            if (backPressListeners.get(i).handleBackPress()) {
                return;
            }
        }
        if (mBottomSheetLayout != null && mBottomSheetLayout.d()) {
            mBottomSheetLayout.dismissSheet();
            return;
        }
        super.onBackPressed();
        // Runs only when no listener and no sheet took the press.
        onBackHandled();
    }

    /** Called after a back press closed this screen (for a transition of its own). */
    protected void onBackHandled() {
    }

    /** Goes back from this screen, as the toolbar's home button and the swipe-back gesture do. */
    public void navigateBack() {
        // Goes through the listeners and the sheet, like the back key.
        onBackPressed();
    }

    // ---- touch

    /** Turns the swipe-back gesture off; with blockTouches, touches do not reach the screen either. */
    public void lockInteraction(boolean blockTouches) {
        interactionLocked = true;
        touchesBlocked = blockTouches;
    }

    public void unlockInteraction() {
        interactionLocked = false;
        touchesBlocked = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchesBlocked) {
            // Blocked touches are consumed here and reach neither the views nor the swipe
            // detector.
            return true;
        }
        if (interactionEnabled && !interactionLocked && swipeBackDetector != null) {
            // The detector's answer is ignored, so the views still get every event, the fling
            // included.
            swipeBackDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** A quick swipe to the right, mostly sideways, goes back. */
    private class SwipeBackListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can report a fling without the down event it started from.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = Math.abs(e2.getY() - e1.getY());
            int width = getResources().getDisplayMetrics().widthPixels;
            // On a 1080 px wide screen the swipe must go more than 270 px right, more than twice
            // as far as it goes up or down, and more than twice as fast sideways as vertically.
            if (dx > width / 4f && dx > 2 * dy && velocityX > 2 * Math.abs(velocityY)) {
                navigateBack();
                return true;
            }
            return false;
        }
    }

    // ---- starting others

    @Override
    public void startActivity(Intent intent) {
        markLaunchedByFlipboard(intent);
        super.startActivity(intent);
    }

    /**
     * The platform's startActivity overloads end in this method, so an intent may be marked twice;
     * the hasExtra check makes the second mark do nothing.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        markLaunchedByFlipboard(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    private static void markLaunchedByFlipboard(Intent intent) {
        // A value the caller set is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            // A value the caller set, even false, is kept.
            intent.putExtra("launched_by_flipboard_activity", true);
        }
    }

    // ---- permissions

    /** Emits once whether the permission is granted, asking the user first when it is not yet. */
    public Observable<Boolean> requestPermission(final String permission) {
        // Below Android M permissions come with the install, so true is emitted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        // Taken when requestPermission is called, not on subscribe, so every subscription to one
        // returned stream uses the same code.
        final int requestCode = nextPermissionRequest++ & 0xff;
        // The subject replays nothing, so each stream is filtered to its own code and asks only
        // once subscribed, before the answer can arrive. After one answer the stream completes.
        return permissionResults
                .filter(new Func1<PermissionResult, Boolean>() {
                    @Override
                    public Boolean call(PermissionResult result) {
                        return result.requestCode == requestCode;
                    }
                })
                .map(new Func1<PermissionResult, Boolean>() {
                    @Override
                    public Boolean call(PermissionResult result) {
                        return result.granted;
                    }
                })
                .take(1)
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        requestPermissions(new String[]{permission}, requestCode);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as denied; so does any
        // denied permission.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        permissionResults.onNext(new PermissionResult(requestCode, granted));
    }

    private static class PermissionResult {
        final int requestCode;
        final boolean granted;

        PermissionResult(int requestCode, boolean granted) {
            this.requestCode = requestCode;
            this.granted = granted;
        }
    }


    // ---- lifecycle as a stream

    /** Between onStart and onStop. */
    public boolean isVisible() {
        return visible;
    }

    /** Between onResume and onPause. */
    public boolean isInForeground() {
        return resumed;
    }

    @Override
    public Observable<ActivityEvent> activityLifecycle() {
        return lifecycle();
    }

    @Override
    public Observable<ActivityEvent> lifecycle() {
        return lifecycleSubject.asObservable();
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    /** Ends the stream at the event that closes the stage it was bound in (RESUME until PAUSE …). */
    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        // A stream bound after onPause ends at STOP. One bound after onStop ends at DESTROY.
        return RxLifecycle.bind(lifecycleSubject, ACTIVITY_LIFECYCLE);
    }

    public LifecycleProvider<ActivityEvent> getActivityLifecycle() {
        return this;
    }

    private static final Func1<ActivityEvent, ActivityEvent> ACTIVITY_LIFECYCLE = new Func1<ActivityEvent, ActivityEvent>() {
        @Override
        public ActivityEvent call(ActivityEvent event) {
            switch (event) {
                case CREATE:
                    return ActivityEvent.DESTROY;
                case START:
                    return ActivityEvent.STOP;
                case RESUME:
                    return ActivityEvent.PAUSE;
                case PAUSE:
                    return ActivityEvent.STOP;
                case STOP:
                    return ActivityEvent.DESTROY;
                default:
                    // Binding after DESTROY, or before any event, throws.
                    throw new OutsideLifecycleException("Cannot bind to Activity lifecycle when outside of it.");
            }
        }
    };

    // ---- results

    /**
     * Starts the activity and hands its result to the listener instead of onActivityResult's
     * subclass code.
     */
    public void startActivityForCallback(Intent intent, int requestCode, ActivityResultListener listener) {
        startActivityForCallback(intent, requestCode, listener, null);
    }

    public void startActivityForCallback(Intent intent, int requestCode, ActivityResultListener listener, Bundle options) {
        // Stored before starting, so the result can't arrive before its listener.
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            // Removed before the call, so each listener hears one result, and a new request it
            // starts with the same code keeps its own listener.
            resultListeners.remove(requestCode);
            listener.onResult(requestCode, resultCode, data);
        }
    }

    // ---- screen

    public String usageScreenName() {
        return getClass().getSimpleName();
    }

    /** Starts this screen again with the intent it was started with. */
    public void restart() {
        Intent intent = getIntent();
        finish();
        // Called after finish, so it replaces the slide animation finish sets, on the way out and
        // the way in.
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /** Opens the app's home, as the launcher icon does; navFrom names where the user came from. */
    public Intent buildIntent(String navFrom) {
        return LaunchActivity.createLaunchIntent(this, navFrom);
    }

    /** Starts the intent in place of this screen. */
    public void launchAndFinish(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish to apply to it.
        if (useDefaultTransition) {
            overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end);
        }
    }

    // ---- toolbar

    /** The toolbar set on this screen, else the one with id toolbar in its layout. */
    public FLToolbar getToolbar() {
        if (toolbar == null) {
            // While no toolbar is found the lookup runs again on every call.
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    public void setToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
    }

    // ---- toasts

    public ProgressToast getToast() {
        if (toast == null) {
            toast = new ProgressToast(this);
        }
        return toast;
    }

    // ---- dialogs

    public void showDialog(Dialog dialog) {
        // A finishing activity's window is going away, so the dialog is not shown.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void showDialogBuilder(FLAlertDialog.AlertDialogBuilder builder) {
        if (!isFinishing()) {
            builder.show();
        }
    }

    public void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            try {
                // dismiss throws IllegalArgumentException when the dialog's window has already
                // gone.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window it was shown in is gone already.
                activityUsageLog.warn("dismissDialog: %s", e);
            }
        }
    }

    /** A progress dialog of this activity, shown by the builder's show, create or stream. */
    public ProgressDialogBuilder progressDialogBuilder() {
        return new ProgressDialogBuilder();
    }

    /** A progress dialog that says it is loading. */
    public ProgressDialogBuilder createLoadingDialog() {
        return progressDialogBuilder().setMessage(R.string.loading);
    }

    public void dismissProgressDialog() {
        // The field is cleared before dismissing, so anything the dismissal triggers sees no
        // dialog.
        Dialog dialog = progressDialog;
        progressDialog = null;
        dismissDialog(dialog);
    }

    public LoadingState getLoadingState() {
        return loadingState;
    }

    /** Lets the code that showed this activity's progress dialog take it away. */
    public class LoadingState {
        /** Takes the progress dialog away. */
        public void reset() {
            dismissProgressDialog();
        }
    }

    /**
     * Builds this activity's progress dialog; only one shows at a time, a new one takes the place
     * of the one before.
     */
    public class ProgressDialogBuilder {
        private String title;
        private String message;
        private boolean cancelable = true;
        private boolean dismissOnSuccess = true;

        public ProgressDialogBuilder setTitle(int titleRes) {
            title = getString(titleRes);
            return this;
        }

        public ProgressDialogBuilder setMessage(int messageRes) {
            message = getString(messageRes);
            return this;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** With false the dialog stays up when the stream completes (it goes on error or cancel). */
        public ProgressDialogBuilder setDismissOnSuccess(boolean dismissOnSuccess) {
            this.dismissOnSuccess = dismissOnSuccess;
            return this;
        }

        /** Shows the dialog now. */
        public Dialog create() {
            return show();
        }

        public Dialog show() {
            // Only one progress dialog: the one before goes first.
            dismissProgressDialog();
            // Falls back from the message to the title, then to the loading text.
            String text = message != null ? message : title != null ? title : getString(R.string.loading);
            DismissableProgressDialog dialog = new DismissableProgressDialog(FlipboardActivity.this, text);
            dialog.setCancelable(cancelable);
            progressDialog = dialog;
            // A finishing activity still records and returns the dialog but doesn't show it.
            if (!isFinishing()) {
                dialog.show();
            }
            return dialog;
        }

        /**
         * Shows the dialog while the stream runs; cancelling the dialog unsubscribes from the
         * stream.
         */
        public <T> Observable.Transformer<T, T> transformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> source) {
                    final PublishSubject<Object> cancelled = PublishSubject.create();
                    // An array, so the callbacks below can share the dialog that the subscribe
                    // step sets.
                    final Dialog[] shown = new Dialog[1];
                    return source
                            .takeUntil(cancelled)
                            .doOnSubscribe(new Action0() {
                                @Override
                                public void call() {
                                    // Each subscription shows a dialog of its own, which replaces
                                    // any dialog shown before.
                                    shown[0] = show();
                                    shown[0].setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling completes the stream for its subscriber
                                            // rather than giving an error.
                                            cancelled.onNext(dialog);
                                        }
                                    });
                                }
                            })
                            .doOnCompleted(new Action0() {
                                @Override
                                public void call() {
                                    if (dismissOnSuccess) {
                                        // Only this stream's dialog is taken away; one shown since
                                        // stays up.
                                        dismissIfCurrent(shown[0]);
                                    }
                                }
                            })
                            .doOnError(new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    dismissIfCurrent(shown[0]);
                                }
                            })
                            .doOnUnsubscribe(new Action0() {
                                @Override
                                public void call() {
                                    // With dismissOnSuccess false, unsubscribing leaves the dialog
                                    // up too.
                                    if (dismissOnSuccess) {
                                        dismissIfCurrent(shown[0]);
                                    }
                                }
                            })
                            // The dialog is shown and taken away on the main thread, whichever thread subscribes.
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .unsubscribeOn(AndroidSchedulers.mainThread());
                }
            };
        }

        public <T> Observable.Transformer<T, T> build() {
            return transformer();
        }
    }

    private void dismissIfCurrent(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // When another dialog has taken its place, the current one stays and only this one closes.
        if (progressDialog == dialog) {
            dismissProgressDialog();
        } else {
            dismissDialog(dialog);
        }
    }
}
