/*
 * Draws a row of equal-sized ad action buttons, centered horizontally, over an optional full-size
 * gradient view. setButtons rebuilds the buttons and a parallel list of their colors from an ad's
 * button info. dispatchDraw uses both lists by index to stroke a rounded outline around each
 * button before the children draw. A button click logs the click, then either launches the ad's
 * video or hands the click URL to the ad manager, reading the ad and video info from setVideoInfo
 * at the moment of the tap.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.resources.R;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.VideoLauncher;

import java.util.ArrayList;
import java.util.List;

public class AdButtonGroup extends ViewGroup {
	/**
	 * Parallel lists: index i of buttonColors holds the outline color of the button at index i of
	 * buttonViews.
	 */
	private final List<View> buttonViews = new ArrayList<View>(2);
	private final List<Integer> buttonColors = new ArrayList<Integer>(2);

	private final Paint outlinePaint = new Paint();
	private final RectF bounds = new RectF();
	private final int cornerRadius;
	private final int buttonGap;
	/**
	 * Full-size background view added in the constructor, before any button, so buttons draw above
	 * it; it is shown only when setButtons gets a button list whose info does not disable the
	 * gradient.
	 */
	private final View gradientView;

	Ad.VideoInfo videoInfo;
	Ad ad;

	public AdButtonGroup(Context context) {
		this(context, null, 0);
	}

	public AdButtonGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ad_buttons_outline_stroke_width));
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.ad_buttons_corner_radius);
		buttonGap = getResources().getDimensionPixelSize(R.dimen.ad_buttons_gap_width);
        gradientView = new View(context);
        gradientView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gradientView.setBackgroundResource(R.drawable.gradient_ad_buttons);
        addView(gradientView);
	}

    /**
     * Can be called after setButtons, since the click handlers read ad and videoInfo only when
     * tapped.
     */
    public void setVideoInfo(Ad ad) {
		this.ad = ad;
        this.videoInfo = ad.video_info;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
        if (gradientView.getVisibility() != View.GONE) {
            gradientView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
		int n = buttonViews.size();
		if (n > 0) {
			// Each button gets an equal share of the width left after padding and gaps; e.g. width
			// 700, padding 20 on each side, gap 10 and 3 buttons give (700 - 40 - 20) / 3 = 213
			// pixels at most.
			int widthSpace = width - getPaddingLeft() - getPaddingRight() - (n - 1) * buttonGap;
			int buttonWidth = widthSpace / n;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			int maxWidth = 0;
			int maxHeight = 0;
			for (View v : buttonViews) {
				v.measure(widthMeasureSpec, heightMeasureSpec);
				maxWidth = Math.max(maxWidth, v.getMeasuredWidth());
				maxHeight = Math.max(maxHeight, v.getMeasuredHeight());
			}
			// give all buttons the size of the largest one
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
			for (View v : buttonViews) {
				v.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (gradientView.getVisibility() != View.GONE) {
            gradientView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
		int n = buttonViews.size();
		if (n > 0) {
			int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

			// After the decrement, n is the number of gaps between buttons; the leftover width is
			// split evenly on both sides to center the row.
			n--;
			int gap = n * buttonGap;
			int buttonWidth = 0;
			for (View v : buttonViews) {
				buttonWidth += v.getMeasuredWidth();
			}
			int freeSpace = width - gap - buttonWidth;
			int buttonPad = freeSpace / 2;

			int x = getPaddingLeft() + buttonPad;
			for (View button : buttonViews) {
				int h = button.getMeasuredHeight();
				// Vertical centering uses the height inside the padding, offset from the group's
				// top edge.
				int y = (height - h) / 2;
				int right = x + button.getMeasuredWidth();
				button.layout(x, y, right, y + h);
				x = right + buttonGap;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int n = buttonViews.size();
		for (int i = 0; i < n; i++) {
			View button = buttonViews.get(i);
			int color = buttonColors.get(i);
			outlinePaint.setColor(color);
			boolean pressed = button.isPressed();
			// The alpha set here replaces the alpha of the button color, so outlines are opaque
			// while pressed and half transparent otherwise.
			outlinePaint.setAlpha(pressed ? 255 : 128);
			bounds.set(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, outlinePaint);
		}
		// Outlines are drawn before the children so each button's content paints on top of its
		// outline.
		super.dispatchDraw(canvas);
	}

	/**
	 * Removes and forgets any earlier buttons first, so repeated calls replace the row rather than
	 * add to it. A null info or null button list leaves no buttons and hides the gradient.
	 */
	public synchronized void setButtons(Section section, Ad.ButtonInfo info, List<String> clickTrackingUrls) {
		for (View v : buttonViews) {
			removeView(v);
		}
		buttonViews.clear();
		buttonColors.clear();
        boolean disableGradient = true;
		if (info != null && info.buttons != null) {
			FLAdManager.log.debug("ad has buttons: %s", info);
			for (Ad.Button button : info.buttons) {
				View v = createButtonView(section, button, clickTrackingUrls);
				buttonViews.add(v);
				buttonColors.add(button.getColor());
				addView(v);
			}
            disableGradient = info.disable_gradient;
		}
        gradientView.setVisibility(disableGradient ? View.GONE : View.VISIBLE);
	}

	private View createButtonView(final Section section, final Ad.Button button, final List<String> clickTrackingUrls) {
        View v = View.inflate(getContext(), R.layout.ad_button, null);
        final FLMediaView imageView = (FLMediaView) v.findViewById(R.id.image);
	    final TextView tv = (TextView) v.findViewById(R.id.text);
        if (button.icon_url != null) {
            ImageLoader.with(getContext()).load(button.icon_url).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        int color = button.getColor();
		// The text uses the button color forced to full opacity.
		tv.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
		tv.setText(button.text);
        v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is logged before either action runs.
				FLAdManager.logAdClick(button.click_value, clickTrackingUrls, ad, false);
                // A video-capable button launches only when the ad has a video URL; without one,
                // nothing happens beyond the log. The click-URL path casts the context to the
                // app's activity type, so the group must be hosted by such an activity.
                if (button.video_supported && videoInfo != null) {
					if (videoInfo.url != null) {
                        VideoLauncher.launchAdVideo(getContext(), videoInfo, section);
					}
				} else {
					FLAdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, button.click_url);
				}
			}
		});
        // Only the pressed state has a drawable, a rounded fill in the button color at alpha 50,
        // so unpressed buttons have no background.
        StateListDrawable stateList = new StateListDrawable();
        float[] radii = new float[] {cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius};
        ShapeDrawable rectShapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        rectShapeDrawable.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        rectShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        stateList.addState(new int[] {android.R.attr.state_pressed}, rectShapeDrawable);
        v.setBackground(stateList);
        return v;
	}

}
