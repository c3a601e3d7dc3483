/*
 * Wraps a child feed item view in an ad frame: a promoted label on top, a call-to-action button
 * below, and visibility tracking for metrics and verification. setChildView must run after
 * inflation and before measuring or binding, because onMeasure and bindItem use the child
 * directly. During measure, the child's setTopOffset answer decides whether the label gets its own
 * row or sits over the child, and onLayout reads that stored answer. The visibility predicate
 * feeds a duration tracker, whose start and stop callbacks count seen-ad events and log view
 * metrics, and it also drives an optional verification session.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.ads.OmidAdSession;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Note;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.listeners.Predicate;
import flipboard.util.ToggleDurationTracker;

import java.util.concurrent.atomic.AtomicInteger;

public class NativeAdItemView extends MarginViewGroup implements View.OnClickListener, FeedItemView, Predicate, ToggleDurationTracker.Listener {

	FeedItemView childView;
	FeedItem item;
	private FLTextView promotedText;
	private View gradientView;
	private FLButton callToActionButton;
	private boolean useGradient;
	private ViewGroup centerContainer;
	private rx.Subscription adSubscription;
	private boolean visibleToUser;
	/**
	 * Notifies this view through onStarted and onStopped, so the view count and subscription below
	 * live only between those two callbacks.
	 */
	private final ToggleDurationTracker visibilityTracker = new ToggleDurationTracker(this);
	private final AtomicInteger viewCount = new AtomicInteger(0);
	private OmidAdSession verificationSession = null;

	public NativeAdItemView(Context context) {
		super(context);
	}

	public NativeAdItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		promotedText = (FLTextView) findViewById(R.id.item_native_ad_promoted_text);
		gradientView = findViewById(R.id.item_native_ad_gradient);
		callToActionButton = (FLButton) findViewById(R.id.item_native_ad_call_to_action);
		// Forwards a tap on the button to the child's own view, so the button acts like tapping
		// the wrapped item.
		callToActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				childView.getView().performClick();
			}
		});
		centerContainer = (ViewGroup) findViewById(R.id.item_native_ad_center_container);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		measureChildNoMargins(callToActionButton, widthMeasureSpec, heightMeasureSpec);
		measureChildNoMargins(promotedText, widthMeasureSpec, heightMeasureSpec);

		int promotedHeight = getHeightWithMargins(promotedText);
		int totalChildHeight = getHeightWithMargins(callToActionButton);
		int promotedTextColor;
		// The child gets the label height as its offset, and its boolean answer chooses the layout
		// mode: false gives the label a separate row, true lets the label overlay the child.
		useGradient = childView.setTopOffset(promotedHeight);
		if (!useGradient) {
			// The label takes vertical space only in this mode, so its height is added to what the
			// center container must leave free.
			totalChildHeight += promotedHeight;
			promotedTextColor = R.color.grey_text_attribution;
			gradientView.setVisibility(GONE);
		} else if (childView.isCollapsible()) {
			promotedTextColor = R.color.white;
			gradientView.setVisibility(VISIBLE);
			// The gradient is sized to one and a half times the label height, so a 40 px label
			// gets an exact 60 px gradient behind the white text.
			measureChildWithMargins(gradientView, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec((int) (promotedHeight * 1.5f), MeasureSpec.EXACTLY), 0);
		} else {
			promotedTextColor = R.color.grey_text_attribution;
			gradientView.setVisibility(GONE);
		}
		promotedTextColor = ContextCompat.getColor(getContext(), promotedTextColor);
		promotedText.setTextColor(promotedTextColor);

		// Passes the reserved height as height already used, so the container gets what remains
		// after the button and, in the separate-row mode, the label.
		measureChildWithMargins(centerContainer, widthMeasureSpec, 0, heightMeasureSpec, totalChildHeight);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();

		int top = getPaddingTop();
		// Places the label at the top. The returned value is added to top below, but only when the
		// label has its own row.
		int bottom = layoutVerticalTop(promotedText, top, left, right, Gravity.START);

		// The gradient starts at the same top as the label, so it lies under the label text.
		int gradientTop = top;
		layoutVerticalTop(gradientView, gradientTop, left, right, Gravity.CENTER);
		if (!useGradient) {
			top += bottom;
		}

		// In overlay mode top is still the padding top, so the container starts under the label.
		// The button is then placed directly below the container.
		bottom = top + layoutVerticalTop(centerContainer, top, left, right, Gravity.CENTER);

		layoutVerticalTop(callToActionButton, bottom, left, right, Gravity.CENTER);
	}

	@Override
	public boolean setTopOffset(int offset) {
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

	public void setChildView(FeedItemView child) {
		childView = child;
		centerContainer.addView(childView.getView());
	}

	@Override
	public void bindItem(Section s, FeedItem fi) {
		item = fi;
		// Only items carrying a Facebook native ad register this view for interaction.
		if (fi.getFacebookNativeAd() != null) {
			item.getFacebookNativeAd().registerViewForInteraction(this);
		}

		childView.bindItem(s, fi.getRefersTo());
		String callToActionText = fi.getRefersTo().getCallToActionText();
		if (!Util.isBlank(callToActionText)) {
			callToActionButton.setText(callToActionText);
			callToActionButton.setVisibility(VISIBLE);
		} else {
			callToActionButton.setVisibility(GONE);
		}
		String reason = null;
		FeedItem refersTo = fi.getRefersTo();
		if (refersTo != null) {
			Note reasonNote = refersTo.getReason();
			if (reasonNote != null) {
				reason = reasonNote.getText();
			}
		}
		// Uses the referenced item's reason note as the label when there is one, and falls back to
		// the sponsored title string otherwise.
		if (reason != null) {
			promotedText.setText(reason);
		} else {
			promotedText.setText(R.string.sponsored_title);
		}

		item.setHideCaretIcon(true);
		// A session that is live because the view is on screen is finished before
		// setupVerification replaces it, so the old session is not dropped while running.
		if (visibleToUser && verificationSession != null) {
			verificationSession.finishSession();
		}
		setupVerification();
	}

	@Override
	public FeedItem getItem() {
		return item;
	}

	@Override
	public void setActionClickListener(int action, OnClickListener listener) {
		childView.setActionClickListener(action, listener);
	}

	@Override
	public void onClick(View v) {
		FLAdManager.logAdClick(item.getFlintAd().click_value, item.getFlintAd().click_tracking_urls, item.getFlintAd(), false);
		FLAdManager.log.info("native google ad clicked");
	}

	/**
	 * Runs on each visibility report. Only the changes between hidden and shown act on the
	 * verification session, so repeated reports with the same value do nothing to it.
	 */
	@Override
	public boolean test(boolean visible) {
		visibilityTracker.test(visible);
		if (verificationSession != null) {
			// Going from hidden to shown starts the session and records an impression. Going from
			// shown to hidden finishes it and builds a new one, so the next showing starts a
			// separate session.
			if (!visibleToUser && visible) {
				verificationSession.startSession();
				verificationSession.recordImpression();
			} else if (visibleToUser && !visible) {
				verificationSession.finishSession();
				setupVerification();
			}
		}
		visibleToUser = visible;
		return visible;
	}

	@Override
	public void onStarted() {
		viewCount.set(0);
		// Counts how often this item's ad is reported as seen while the tracker is running. The
		// comparison checks for the same object, not an equal one.
		adSubscription = FLAdManager.seenAds.events().subscribe(new LoggingSubscriber<Ad>() {
			@Override
			public void onNext(Ad ad) {
				if (ad == item.getFlintAd()) {
					viewCount.incrementAndGet();
				}
			}
		});
	}

	@Override
	public void onStopped(long duration) {
		// Logs the view duration only when the item carries viewed metrics. A zero count is sent
		// as null instead of 0, and the subscription from onStarted is released afterwards.
		AdMetricValues adMetricValues = item.getAdMetricValues();
		if (adMetricValues != null && adMetricValues.getViewed() != null) {
			int viewCountInt = viewCount.get();
			Integer overrideViewCount;
			if (viewCountInt > 0) {
				overrideViewCount = viewCountInt;
			} else {
				overrideViewCount = null;
			}

			FLAdManager.logAdMetricValues(adMetricValues.getViewed(), duration, null,
					overrideViewCount, false);
		}
		if (adSubscription != null) {
			adSubscription.unsubscribe();
			adSubscription = null;
		}
	}

	/**
	 * Clears any previous session when the ad has no verification scripts.
	 */
	public void setupVerification() {
		verificationSession = null;
		if (item.getFlintAd() != null && item.getFlintAd().vendor_verification_scripts != null) {
			verificationSession = OmidAdSession.createAdSession(this, getContext(), item.getFlintAd().vendor_verification_scripts, false);
		}
	}
}
