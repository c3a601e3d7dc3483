/*
 * Full-screen, black-backed, zoomable view of one gallery image, built either from a feed item
 * with its section or from a bare URL and title. setUp inflates the layout and defers the
 * full-resolution image load. It then shows either the render-hint gallery title and click-out
 * button, or the detail bottom bar when there are no hints. Ad metrics come in pairs: a display
 * metric when the view is set up or its activity starts, and a viewed metric with elapsed
 * milliseconds when the view detaches or its activity stops. Mouse-wheel scrolling zooms the
 * image.
 */
package flipboard.gui.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.util.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class GalleryImageItemView extends FrameLayout {

    private final FeedItem item;
    private final Section section;
    private String title;

    /**
     * Holds -1 only until setUp runs; elapsedRealtime is monotonic, so the viewed durations do not
     * jump if the wall clock changes.
     */
    long viewStartTime = -1;
    String imageUrl;
    ImageViewTouch imageView;

    public GalleryImageItemView(Context context, Section section, FeedItem item) {
        super(context);
        this.item = item;
        this.section = section;
        this.imageUrl = item.getLargestUrl();
        this.title = item.getTitle();
        setUp();
    }

    /**
     * With no item and no section, both metric reports do nothing, and setUp takes the bottom-bar
     * branch with a null item.
     */
    public GalleryImageItemView(Context context, String imageUrl, String title) {
        super(context, null);
        this.imageUrl = imageUrl;
        this.title = title;
        this.item = null;
        this.section = null;
        setUp();
    }

    private void setUp() {
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(getContext()).inflate(Resources2.Layout2.detail_item_image, this, true);
        imageView = (ImageViewTouch) findViewById(Resources2.Id.image);
        final TextView titleView = (TextView) findViewById(Resources2.Id.title);
        final TextView albumItemTitleView = (TextView) findViewById(Resources2.Id.album_item_title);
        final Button button = (Button) findViewById(Resources2.Id.storyboard_album_item_button);
        titleView.setText(title);

        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // Posting defers the load to a later pass of the UI message queue, after construction has
        // finished.
        post(new Runnable() {
            @Override
            public void run() {
            ImageLoader.with(getContext()).loadUrl(imageUrl).fullResolution().into(imageView);
            }
        });


        CustomizationsRenderHints renderHints;

        if (item != null) {
            renderHints = item.getItemRenderHints();
        } else {
            renderHints = null;
        }

        if (renderHints != null) {
            String galleryTitle = renderHints.getGalleryTitle();
            if (!TextUtils.isEmpty(galleryTitle)) {
                albumItemTitleView.setText(galleryTitle);
                albumItemTitleView.setVisibility(VISIBLE);
            }

            String clickOutButtonText = renderHints.getClickOutButtonText();
            final String url = renderHints.getClickOutButtonURL();
            // The button is wired and shown only when both the text and the URL are non-empty;
            // otherwise it keeps its layout state.
            if (!TextUtils.isEmpty(clickOutButtonText) && !TextUtils.isEmpty(url)) {
                button.setText(clickOutButtonText);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item is non-null here because render hints only come from an item. An
                        // item with an ad and a section goes through ad handling and click
                        // logging. Otherwise the app's URL handler is tried with source
                        // "advertisement", and only if it declines is the URL opened with
                        // ACTION_VIEW.
                        Ad flintAd = item.getFlintAd();
                        if (flintAd != null && section != null) {
                            FLAdManager.handleAdClick((FlipboardActivity) getContext(), section, flintAd, url);
                            FLAdManager.logAdClick(flintAd.click_value, flintAd.click_tracking_urls, flintAd, false);
                        } else if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(url), "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                        }
                    }
                });
                button.setVisibility(View.VISIBLE);
            }
        } else {
            // Reached when there are no render hints, including when there is no item; the context
            // must be a DetailActivity or the cast throws.
            DetailActivity.setupBottomBar(this, item, (DetailActivity)getContext());
        }

        // Logs the first display and starts the timer that reportViewed measures against.
        reportDisplayed();
        viewStartTime = SystemClock.elapsedRealtime();
        imageView.setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // A positive vertical axis zooms in by 1.2x; otherwise it zooms out by 1.2x but
                // never below the minimum. From scale 2.0, that gives 2.4 up or about 1.67 down.
                // Each zoom animates over 50 ms. Returning true consumes the scroll event.
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    float scale = event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ?
                            imageView.getScale() * 1.2f :
                            Math.max(imageView.getMinScale(), imageView.getScale() / 1.2f);
                    imageView.zoomTo(scale, 50);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener onImageViewTouchSingleTapListener) {
        imageView.setSingleTapListener(onImageViewTouchSingleTapListener);
    }


    @Override
    protected void onDetachedFromWindow() {
        // The viewed metric is logged before the view leaves the window, covering time since the
        // last start.
        reportViewed();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {

        // Each attach adds a subscription bound to this view through LifecycleBindings. An
        // activity stop reports time viewed. A start logs a new display and resets the timer, so
        // each foreground stretch is measured separately.
        ActivityTracker.instance.getEvents().compose(LifecycleBindings.<ActivityTracker.ActivityEvent>bindUntilViewDestroy(this)).subscribe(new rx.functions.Action1<ActivityTracker.ActivityEvent>() {
            @Override
            public void call(ActivityTracker.ActivityEvent event) {

                if (event instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
                    reportViewed();
                } else if (event instanceof ActivityTracker.ActivityEvent.ActivityStarted) {
                    reportDisplayed();
                    viewStartTime = SystemClock.elapsedRealtime();
                }
            }
        });

        super.onAttachedToWindow();
    }

    void reportViewed() {
        if (item != null && item.getMetricValues() != null && item.getMetricValues().getViewed() != null) {
            // The duration is the current elapsedRealtime minus viewStartTime, in milliseconds;
            // nothing is logged unless the item, its metric values and the viewed entry are all
            // present.
            FLAdManager.logAdMetricValues(item.getMetricValues().getViewed(), SystemClock.elapsedRealtime() - viewStartTime, null, null, false);
        }
    }

    void reportDisplayed() {
        if (item != null && item.getMetricValues() != null && item.getMetricValues().getDisplay() != null) {
            FLAdManager.logAdMetric(item.getMetricValues().getDisplay(), null, false, false );
        }
    }
}
