/*
 * Downloads sections for offline reading behind a cancellable progress dialog. start checks the
 * network, then refreshes the sections through FeedUpdater. When a section reports its end
 * message, its images and prefetch URLs are downloaded. totalCount grows as each URL is queued and
 * completedCount as each result arrives, and together they drive the dialog's percentage.
 * Completion, failure and cancellation share the finished flag, so only the first of them
 * dismisses the dialog and, for completion or failure, shows a result dialog.
 */
package flipboard.service;

import android.content.DialogInterface;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.ProgressToast;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.gui.dialog.ProgressBarDialog;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.toolbox.Observer;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.ImageLoader;
import flipboard.util.Log;
import flipboard.util.NetworkCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class SectionSync {
    private static final Log log = Log.getLog("sync");

    final FlipboardActivity activity;
    private final User user;
    private final List<Section> sections;
    final ProgressBarDialog progressDialog;
    private boolean finished;

    int totalCount;
    int completedCount;

    public SectionSync(FlipboardActivity activity, List<Section> sections) {
        this.activity = activity;
        this.user = FlipboardManager.getInstance().getUser();
        // Copying the list keeps later changes to the caller's list out of the refresh.
        this.sections = new ArrayList<Section>(sections);
        progressDialog = new ProgressBarDialog(activity, activity.getString(R.string.sync_fetching));
        progressDialog.setProgress(0);
        // Cancelling marks the sync finished, so a later completion or failure no longer shows a
        // result dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onSyncCancelled();
            }
        });
    }

    public void start() {
        // Without a network only a warning toast appears; the dialog never opens and nothing is
        // refreshed.
        if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
            ProgressToast.showWarning(activity, activity.getString(R.string.toc_no_internet));
        } else {
            progressDialog.show();
            syncSections();
        }
    }

    /**
     * Requests activity data for items that are due for it. It then returns the merged image and
     * article downloads, and each emitted result raises completedCount and refreshes the dialog.
     */
    Observable<Pair<byte[], String>> fetchSection(Section section) {
        log.debug("updated %s, %s, %s", section.getSectionNumber(), section.getRemoteId(), section.getDisplayTitle());

        long nowMillis = System.currentTimeMillis();
        List<String> activityIds = new ArrayList<String>();
        for (FeedItem item : section.getItems()) {
            if (item.canFetchActivity() && item.shouldFetchActivity(nowMillis)) {
                activityIds.add(item.getActivityId());
            }
        }
        FlipboardManager.getInstance().getActivity(activityIds);

        // An error from either source ends the merged stream. Image failures never do this because
        // they are turned into null results.
        return fetchImages(section.getItems()).mergeWith(fetchArticles(section.getItems())).doOnNext(new Action1<Pair<byte[], String>>() {
            @Override
            public void call(Pair<byte[], String> pair) {
                onFetched(pair);
            }

            public void onFetched(Pair<byte[], String> pair) {
                completedCount++;
                updateProgress();
            }
        });
    }

    private Observable<Pair<byte[], String>> fetchImages(List<FeedItem> items) {
        return Observable.from(items).flatMap(new Func1<FeedItem, Observable<String>>() {
            @Override
            public Observable<String> call(FeedItem item) {
                // Capacity 2 covers the most this step can add: the best-fit image URL and the
                // primary item's author image.
                List<String> list = new ArrayList<String>(2);
                String imageUrl = item.getBestUrl(FlipboardManager.getInstance().getScreenWidthPixels(), FlipboardManager.getInstance().getScreenHeightPixels());
                if (imageUrl != null) {
                    list.add(imageUrl);
                }
                Image authorImage = item.getPrimaryItem().getAuthorImage();
                if (authorImage != null && authorImage.getImage() != null) {
                    list.add(authorImage.getImage());
                }
                return Observable.from(list);
            }
        }).flatMap(new Func1<String, Observable<Pair<byte[], String>>>() {
            @Override
            public Observable<Pair<byte[], String>> call(String url) {
                // Counting happens as each URL is queued, so totalCount can keep rising while
                // downloads complete and the percentage can drop. For example, 3 done of 4 is 75,
                // and a fifth queued URL makes it 60.
                totalCount++;
                updateProgress();
                // an image that fails to load yields null instead of an error
                return ImageLoader.with(FlipboardManager.getInstance().getAppContext()).load(url).asBytes().onErrorReturn(new Func1<Throwable, Pair<byte[], String>>() {
                    @Override
                    public Pair<byte[], String> call(Throwable throwable) {
                        return null;
                    }
                });
            }
        });
    }

    private Observable<Pair<byte[], String>> fetchArticles(List<FeedItem> items) {
        return Observable.from(items).flatMap(new Func1<FeedItem, Observable<String>>() {
            @Override
            public Observable<String> call(FeedItem item) {
                // An item may yield any number of prefetch URLs, and each one is counted below
                // like an image.
                return Observable.from(FeedItemPreloader.getUrlsToPrefetch(item, true));
            }
        }).flatMap(new Func1<String, Observable<Pair<byte[], String>>>() {
            @Override
            public Observable<Pair<byte[], String>> call(String url) {
                totalCount++;
                updateProgress();
                // Unlike images, a failure here is not turned into null, so it reaches the
                // subscriber's onError.
                return NetworkCache.fetchBytes(url);
            }
        });
    }

    void updateProgress() {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Multiplying before dividing keeps integer precision: 3 of 8 gives 300 / 8 = 37,
                // while 3 / 8 * 100 would give 0. While totalCount is 0 the division is skipped,
                // and progress stays at completedCount * 100.
                int progress = completedCount * 100;
                if (totalCount > 0) {
                    progress /= totalCount;
                }
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * The observer removes itself on a section's end message, so each section's downloads are
     * started once.
     */
    private synchronized void syncSections() {
        Observer<Section, Section.Message, Object> observer = new Observer<Section, Section.Message, Object>() {
            @Override
            public void onChanged(final Section section, Section.Message message, Object argument) {
                if (message.isEndMessage()) {
                    section.removeObserver(this);

                    // Each section gets its own subscriber, so fetchedBytes is a per-section
                    // total. The first section whose downloads complete or fail decides the result
                    // dialog, because the finished flag blocks the rest.
                    fetchSection(section).subscribe(new EmptySubscriber<Pair<byte[], String>>() {
                        long fetchedBytes;

                        @Override
                        public void onNext(Pair<byte[],String> pair) {
                            // Adds up the bytes of each fetched item; a failed image yields null.
                            if (pair != null) {
                                fetchedBytes += pair.first.length;
                            }
                        }

                        @Override
                        public void onCompleted() {
                            onSyncComplete(fetchedBytes);
                        }

                        @Override
                        public void onError(Throwable e) {
                            onSyncFailed();
                        }
                    });
                }
            }
        };

        FeedUpdater.refreshSections(sections, true, -1, null, Collections.emptyMap(), observer);
        // The refresh time is recorded as soon as the refresh is requested, not when downloads
        // end.
        user.updateLastRefresh();
    }

    synchronized void onSyncComplete(long fetchedBytes) {
        if (finished) return;
        log.info("sync completed, %,d bytes", fetchedBytes);
        markFinished();
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isResumed()) {
                    OptionDialogFragment dialog = new OptionDialogFragment();
                    dialog.setTitleRes(R.string.sync_complete);
                    dialog.setPositiveTextRes(R.string.ok_button);
                    dialog.show(activity.getSupportFragmentManager(), "success");
                }
            }
        });
    }

    synchronized void onSyncFailed() {
        if (finished) return;
        log.info("sync failed");
        markFinished();
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isResumed()) {
                    OptionDialogFragment dialog = new OptionDialogFragment();
                    dialog.setTitleRes(R.string.sync_failed);
                    dialog.setMessageRes(R.string.please_try_again_later);
                    dialog.setPositiveTextRes(R.string.ok_button);
                    dialog.show(activity.getSupportFragmentManager(), "success");
                }
            }
        });
    }

    synchronized void onSyncCancelled() {
        if (finished) return;
        log.info("sync cancelled");
        markFinished();
    }

    /**
     * Only synchronized methods call this, so it runs under the same lock. The check keeps the
     * dialog from being dismissed twice.
     */
    private synchronized void markFinished() {
        if (!finished) {
            finished = true;
            activity.dismissDialog(progressDialog);
        }
    }
}
