/*
 * Shows a single ad tile: an image or drawable asset chosen for the current size, tappable hot
 * spots mapped onto it, an optional button group, and visibility-based metric logging and
 * verification. bindAd must come before bindItem, because bindItem starts a verification session
 * from the placed ad. After each size change, layout posts loadMedia, which picks an asset for the
 * new size, rebuilds the hot spot rectangles and loads the image. As a Predicate, test feeds a
 * duration tracker whose onStarted and onStopped calls open and close the verification session and
 * count seenAds events for this ad while it is visible.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.ads.OmidAdSession;
import flipboard.flip.ViewTreeHelper;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.resources.R;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.listeners.Predicate;
import flipboard.util.ImageLoader;
import flipboard.util.ToggleDurationTracker;
import flipboard.util.VideoLauncher;

import rx.Subscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdItemView extends FrameLayout implements FeedItemView, Predicate, ToggleDurationTracker.Listener {
	private Section section;
	private FeedItem item;
	private Ad ad;
    private Ad.VideoInfo videoInfo;

	FLMediaView mediaView;
	private ImageView backgroundImageView;
	private AdButtonGroup buttonGroup;

	private Ad.Asset currentAsset;
	/**
	 * Keys are hot spot bounds in view coordinates for the current asset; the map is rebuilt only
	 * when the chosen asset changes.
	 */
	private Map<RectF, Ad.HotSpot> hotSpotMap;
    private List<String> clickTrackingUrls;

	private FLAdManager.PlacedAd adResponse;
	private final ToggleDurationTracker visibilityTracker = new ToggleDurationTracker(this);
	
	private Subscription viewSubscription;
	private boolean touchStarted;
	/**
	 * Number of seenAds events for this ad during the current visible period; reset in onStarted.
	 */
	private AtomicInteger visibleCount = new AtomicInteger(0);
	private OmidAdSession verificationSession = null;


	public AdItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipToPadding(false);
		setWillNotDraw(false);
	}

    /**
     * Buttons are shown only when the ad supplies button info; the group gets the same click
     * tracking URLs that hot spots fall back to.
     */
    public void bindAd(final Section section, final FLAdManager.PlacedAd adResponse) {
		this.adResponse = adResponse;
        this.clickTrackingUrls = adResponse.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = adResponse.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.setButtons(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adResponse.ad);
            buttonGroup.setVisibility(View.VISIBLE);
        } else {
            buttonGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The videoInfo set here decides whether video-capable hot spots launch video.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		((Activity) getContext()).registerForContextMenu(this);
		mediaView = (FLMediaView) findViewById(R.id.image);
		buttonGroup = (AdButtonGroup) findViewById(R.id.ad_buttons);
		mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewTreeHelper.setEnabledRecursively(mediaView, true);
			}
		});
	}

	@Override
	public void bindItem(Section section, FeedItem item) {
		this.item = item;
		this.section = section;
		// Reads adResponse, so bindAd must have been called first.
		startVerification();
		setTag(item);
	}

	void loadMedia() {
		int width = getWidth();
		int height = getHeight();
		// Nothing happens before the view has a positive size, because the asset choice depends on
		// it.
		if (width > 0 && height > 0) {
			adResponse.chooseAsset(width, height);
			// chooseAsset updates adResponse.asset; comparing by reference skips rebuilding the
			// hot spots when the same asset is kept.
			if (currentAsset != adResponse.asset) {
				currentAsset = adResponse.asset;
                this.ad = adResponse.ad;
				if (currentAsset.hot_spots != null) {
					// map each hot spot to its on-screen bounds
					float scale = currentAsset.getScaleFactor(width, height);
					hotSpotMap = new ArrayMap<RectF, Ad.HotSpot>(currentAsset.hot_spots.size());
					for (Ad.HotSpot hotSpot : currentAsset.hot_spots) {
						RectF bounds = currentAsset.getHotspotScreenRectF(hotSpot, scale, width, height);
						hotSpotMap.put(bounds, hotSpot);
					}
				}
			}
			if (currentAsset != null) {
				if (currentAsset.url != null) {
					ImageLoader.with(getContext())
						.load(currentAsset.url)
						.into(mediaView);
				} else if (currentAsset.drawable != null) {
					// The background image view is created only once, and its scale type is fixed
					// at that point: fit-center when letterboxing is allowed, center-crop
					// otherwise.
					if (backgroundImageView == null) {
						backgroundImageView = new ImageView(getContext());
						if (currentAsset.allowLetterbox) {
							backgroundImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						} else {
							backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
						addView(backgroundImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						// Keeps the buttons above the image view that was just added.
						buttonGroup.bringToFront();
					}
					backgroundImageView.setImageDrawable(currentAsset.drawable);
                    if (currentAsset.drawable instanceof BitmapDrawable) {
                        BitmapDrawable d = (BitmapDrawable) currentAsset.drawable;
                        int color = ContextCompat.getColor(getContext(), R.color.gray_dark);
                        // The bitmap's dominant color fills any area the image leaves uncovered,
                        // with dark gray used if the palette finds none.
                        color = Palette.from(d.getBitmap()).generate().getDominantColor(color);
                        backgroundImageView.setBackgroundColor(color);
                    }
				}
			}
		}
	}

    @Override
    public FeedItem getItem() {
        return item;
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Posted so loadMedia runs after this layout pass, when getWidth and getHeight report
			// the new size.
			post(new Runnable() {
				@Override
				public void run() {
					loadMedia();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStarted = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (touchStarted) {
				touchStarted = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchStarted) {
				// Taps are ignored while the manager singleton reports a touch as active.
				if (!FlipboardManager.getInstance().isTouchActive()) {
					Ad.HotSpot hotSpot = findHotSpot(event);
					if (hotSpot != null) {
                        // A hot spot's own click tracking URLs take priority over the ad's.
                        List<String> urls = hotSpot.click_tracking_urls != null ? hotSpot.click_tracking_urls : clickTrackingUrls;
                        // Video-capable hot spots log the tap-to-expand metric and count as
                        // handled even when there is no video URL to launch.
                        if (hotSpot.video_supported && videoInfo != null) {
                            if (ad.metric_values != null) {
                                FLAdManager.logAdMetric(ad.metric_values.getTap_to_expand(), ad, true, false);
                            }
                            if (videoInfo.url != null) {
                                VideoLauncher.launchAdVideo(getContext(), videoInfo, section);
                            }
							handled = true;
						} else {
                            // A hot spot with no video support and no click URL is not handled
                            // here and falls through to the default touch handling.
                            if (hotSpot.click_url != null) {
                                FLAdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                                FLAdManager.logAdClick(hotSpot.click_value, urls, ad, false);
                                handled = true;
                            }
						}
					}
				}
				touchStarted = false;
			}
			break;
		}
		// The event counts as consumed if a hot spot handled it or the frame layout's default
		// handling did.
		if (!handled && !super.onTouchEvent(event)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the first hot spot, in map iteration order, whose bounds contain the touch point;
	 * returns null when none does or no map exists.
	 */
	private Ad.HotSpot findHotSpot(MotionEvent event) {
		if (hotSpotMap != null) {
			for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpotMap.entrySet()) {
				if (entry.getKey().contains(event.getX(), event.getY())) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public void setActionClickListener(int actionId, final OnClickListener onClickListener) {
		// ignore
	}

	@Override
	public boolean setTopOffset(int topOffset) {
		return false;
	}

	@Override
	public boolean isCollapsible() {
		return false;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean test(boolean present) {
		// Returns present unchanged; the tracker calls onStarted and onStopped as presence
		// toggles.
		visibilityTracker.test(present);
		return present;
	}

	@Override
	public void onStarted() {
        if (verificationSession != null) {
            verificationSession.startSession();
            verificationSession.recordImpression();
        }
		visibleCount.set(0);
        // Counts only events carrying this exact ad instance, compared by reference.
        viewSubscription = FLAdManager.seenAds.events().subscribe(new LoggingSubscriber<Ad>() {
            @Override
            public void onNext(Ad ad) {
                if (ad == AdItemView.this.ad) {
					visibleCount.incrementAndGet();
				}
            }
        });
	}

	@Override
	public void onStopped(long visibleDuration) {
		// Reads the ad field, so it must have been set by loadMedia or setVideoInfo before the
		// visible period ends.
		AdMetricValues metricValues = ad.getMetricValues();
		if (metricValues != null && metricValues.getViewed() != null) {
			int count = visibleCount.get();
			// A zero count is logged as null.
			FLAdManager.logAdMetricValues(metricValues.getViewed(), visibleDuration, null, count == 0 ? null : Integer.valueOf(count), false);
		}
        if (verificationSession != null) {
            verificationSession.finishSession();
			// A fresh session is created after finishing so the next visible period has one to
			// start.
			startVerification();
        }
		if (viewSubscription != null) {
			viewSubscription.unsubscribe();
			viewSubscription = null;
		}
	}

	public void startVerification() {
		// A session is created only when the ad carries vendor verification scripts.
		if (adResponse.ad.vendor_verification_scripts != null) {
			verificationSession = OmidAdSession.createAdSession(getView(), getContext(), adResponse.ad.vendor_verification_scripts, false);
		}
	}
}
