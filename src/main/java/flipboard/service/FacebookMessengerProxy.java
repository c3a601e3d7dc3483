/*
 * Activity started by Facebook Messenger. For a pick intent carrying Messenger's platform thread
 * category, it reads the share metadata, lengthens the share's short URL through the flap client
 * and opens the result, or starts the launch activity when no share is found. It then records
 * itself in activeInstance so shareToMessenger can send a chosen item back. It finishes when any
 * tracked activity stops or on a second resume, and onDestroy clears the static state.
 */
package flipboard.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.gui.ProgressToast;
import flipboard.json.Json;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.resources.Resources2;
import flipboard.sharepackages.ShareHelper;
import flipboard.sharepackages.SharePackage;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.util.LengthenUrlUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Launched from Facebook Messenger: opens the link found in the share brought over from Messenger
 * after lengthening it, or launches Flipboard, and sends shared items back to Messenger.
 */
public class FacebookMessengerProxy extends FlipboardActivity {
    /**
     * True from the moment a Messenger pick intent arrives until onDestroy.
     */
    public static boolean sharePending;
    /**
     * Counts onResume calls; onResume explains why the second one finishes.
     */
    private int resumeCount;

    /**
     * Static so that the static shareToMessenger can reach the live activity. It is null whenever
     * no such activity exists.
     */
    private static FacebookMessengerProxy activeInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (Intent.ACTION_PICK.equals(intent.getAction()) &&
                intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            sharePending = true;
            // The metadata is read in the same SharePackage JSON shape that shareToMessenger
            // writes with setMetaData.
            SharePackage sharePackage = Json.fromJson(com.facebook.messenger.MessengerUtils.getMessengerThreadParamsForIntent(intent).metadata, SharePackage.class);
            if (sharePackage != null && sharePackage.sourceURL != null) {
                FlapApiRepository flapClient = FlipboardManager.getInstance().getFlapClient();
                // Network work runs on the io scheduler and results come back on the main thread,
                // where the toast and navigation below must run.
                Observable<LengthenURLResponse> observable = flapClient.lengthenUrl(sharePackage.shortURL);
                observable.subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EmptySubscriber<LengthenURLResponse>() {
                    // Shows an error toast and closes the proxy. onNext also calls it for an
                    // unsuccessful response, so both failures share one path.
                    @Override
                    public void onError(Throwable e) {
                        ProgressToast pt = new ProgressToast(FacebookMessengerProxy.this);
                        pt.setText(Resources2.StringRes.compose_url_shorten_error);
                        pt.show();
                        FacebookMessengerProxy.this.finish();
                    }

                    @Override
                    public void onNext(LengthenURLResponse response) {
                        if (LengthenUrlUtils.isSuccessful(response)) {
                            LengthenURLResponse.Result result = response.result;
                            LengthenUrlUtils.openLengthenedUrl(FacebookMessengerProxy.this, result, "fb_messenger", null);
                        } else {
                            onError(new RuntimeException());
                        }
                    }
                });
            } else {
                // With no usable share, the app starts normally. NEW_TASK and CLEAR_TOP start it
                // in its own task and drop activities above an existing instance of it.
                Intent launchIntent = LaunchActivity.createLaunchIntent(this, "facebook_app");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }

            // Used by shareToMessenger while this activity is alive
            activeInstance = this;
        }
        // Runs for every intent. The proxy finishes on any ActivityStopped event, and the binding
        // ends the subscription when this activity is destroyed.
        ActivityTracker.instance.getEvents()
                .compose(LifecycleBindings.<ActivityTracker.ActivityEvent>bindUntilActivityDestroy(this))
                .subscribe(new Action1<ActivityTracker.ActivityEvent>() {
                    @Override
                    public void call(ActivityTracker.ActivityEvent activityEvent2) {
                        if (activityEvent2 instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
                            FacebookMessengerProxy.this.finish();
                        }
                    }
                });
    }

    /**
     * Does nothing unless a proxy is alive. The chain renders a share image, wraps it in a
     * SharePackage, passes it through ShareHelper's share chain, turns it into Messenger params
     * with the package as JSON metadata, and hands them to Messenger on the main thread.
     */
    public static void shareToMessenger(final Section section, final FeedItem item) {
        // Held in a final local so the anonymous classes keep the instance even if onDestroy nulls
        // the field meanwhile.
        final FlipboardActivity activity = activeInstance;
        if (activity != null) {
            ShareHelper.renderShareImage(activity, section, item, false)
                    .map(new Func1<Uri, SharePackage>() {
                        @Override
                        public SharePackage call(Uri uri) {
                            SharePackage sharePackage = new SharePackage();
                            sharePackage.imageUri = uri;
                            sharePackage.id = item.getIdString();
                            sharePackage.sourceURL = item.getSourceURL();
                            return sharePackage;
                        }
                    })
                    .flatMap(ShareHelper.buildShareChain(activity, section, item))
                    .map(new Func1<SharePackage, com.facebook.messenger.ShareToMessengerParams>() {
                        @Override
                        public com.facebook.messenger.ShareToMessengerParams call(SharePackage sharePackage) {
                            // The image is always sent as "image/jpeg", and the package JSON
                            // becomes the metadata that onCreate decodes later.
                            return com.facebook.messenger.ShareToMessengerParams.newBuilder(sharePackage.imageUri, "image/jpeg")
                                    .setMetaData(Json.toJson(sharePackage))
                                    .build();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<com.facebook.messenger.ShareToMessengerParams>() {
                        @Override
                        public void call(com.facebook.messenger.ShareToMessengerParams reply) {
                            com.facebook.messenger.MessengerUtils.finishShareToMessenger(activity, reply);
                        }
                    })
                    .doOnUnsubscribe(new rx.functions.Action0() {
                        @Override
                        public void call() {
                            FlipboardManager.getInstance().onMessengerShareFinished();
                        }
                    })
                    .subscribe(new EmptySubscriber());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        // The first resume is the initial display, and any later one means the activity came back
        // to the foreground, so it closes. For example, resumeCount 1 keeps it open and 2 finishes
        // it.
        if (resumeCount > 1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears both statics so shareToMessenger stops using a destroyed activity and no share
        // stays marked pending.
        super.onDestroy();
        sharePending = false;
        activeInstance = null;
    }

    @Override
    public String getScreenName() {
        return "FacebookMessengerProxy";
    }
}
