/*
 * Draws a page indicator for a CarouselView, either as a row of dots or, when version matches the
 * line string resource, as a bar track with a sliding selected segment. setScrollPosition stores
 * the page and fractional offset and redraws. In bar mode the colours also fade toward a disabled
 * style, depending on whether the carousel reports the current or next page as enabled.
 * setIndicatorCount triggers a new measure only when the count changes.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.resources.Resources2;
import flipboard.toolbox.DisplayUtil;

public class PageIndicatorView extends View {
	
	private int indicatorCount = 0;
	private Paint paint;
	private int currentPage = 0;
	private int dotRadius;
	/**
	 * Static, so it is shared by all instances; bar mode sets it to 0, which makes dotHeight 0 so
	 * the bars start at the top edge.
	 */
	private static float dotRadiusDp = 14;
	private int dotPadding;
	private int dotHeight;

	private boolean useBars = false;
	private int horizontalPadding;

	private float scrollOffset = 0;

	private CarouselView carousel;

	public PageIndicatorView(Context context, String version, CarouselView carousel) {
		super(context);
		if (context.getString(Resources2.StringRes.line).equals(version)) {
			dotRadiusDp = 0;
			useBars = true;
		}
		this.carousel = carousel;
		init();
	}
	
	private void init() {
		dotHeight = DisplayUtil.dpToPx(dotRadiusDp, getContext());
		horizontalPadding = DisplayUtil.dpToPx(16, getContext());
		dotPadding = DisplayUtil.dpToPx(2, getContext());
		dotRadius = DisplayUtil.dpToPx(3, getContext());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.ColorRes.white_50));
	}

	public void setIndicatorCount(int indicatorCount) {
		if (this.indicatorCount != indicatorCount) {
			this.indicatorCount = indicatorCount;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * True while scrolling between two pages whose enabled states differ, e.g. offset 0.3 from an
	 * enabled page toward a disabled one.
	 */
	private boolean isTransitioning() {
		return scrollOffset > 0 && carousel.isPageEnabled(currentPage) != carousel.isPageEnabled(currentPage + 1);
	}

	/**
	 * At rest the current page decides; once scrolling has started, the next page does.
	 */
	private boolean isTargetPageValid() {
		return scrollOffset == 0 ? carousel.isPageEnabled(currentPage) : carousel.isPageEnabled
				(currentPage + 1);
	}

	private int getSelectedColor() {
		int selectedColor = android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.ColorRes.white);
		int disabledColor = android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.ColorRes.brand_red);
		if (useBars) {
			if (isTransitioning()) {
				if (isTargetPageValid()) {
					// The argument order is swapped according to the next page's state and
					// scrollOffset sets the mix, so the colour changes gradually across the swipe.
					return DisplayUtil.blendColors(disabledColor, selectedColor, scrollOffset);
				} else {
					return DisplayUtil.blendColors(selectedColor, disabledColor, scrollOffset);
				}
			} else if (!isTargetPageValid()) {
				return disabledColor;
			}
		}
		return selectedColor;
	}

	private int getUnselectedColor() {
		int unselectedColor = android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.ColorRes.white_50);
		int disabledColor = android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.ColorRes.separator_light);
		if (useBars) {
			if (isTransitioning()) {
				if (isTargetPageValid()) {
					return DisplayUtil.blendColors(disabledColor, unselectedColor, scrollOffset);
				} else {
					return DisplayUtil.blendColors(unselectedColor, disabledColor, scrollOffset);
				}
			} else if (!isTargetPageValid()) {
				return disabledColor;
			}
		}
		return unselectedColor;
	}
	
	public void setScrollPosition(int currentPage, float scrollOffset) {
		this.currentPage = currentPage;
		this.scrollOffset = scrollOffset;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (indicatorCount == 0) {
			setMeasuredDimension(0, 0);
		} else if (useBars) {
			int height = dotHeight + dotPadding;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		} else {
			// Dot mode, in dp terms: 3 dots with a 3dp radius and 16dp spacing measure 3*6 + 2*16
			// = 50 wide, with dotHeight above and below the dots.
			int dotWidth = 2 * dotRadius;
			int horizontalPaddingTotal = (indicatorCount - 1) * horizontalPadding;
			int width = dotWidth * indicatorCount + horizontalPaddingTotal;
			setMeasuredDimension(width, dotHeight + dotWidth + dotHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (useBars) {
			drawBars(canvas);
		} else {
			drawDots(canvas);
		}
	}

	private void drawBars(Canvas canvas) {
		// Each page gets an equal share of the width inside the side padding, e.g. 316px wide,
		// 16px padding and 4 pages give 284 / 4 = 71px.
		int width = Math.round((getWidth() - ((horizontalPadding * 2)))/ indicatorCount);
		int height = dotHeight + dotPadding;
		// The selected segment slides with the scroll: page 1 at offset 0.5 starts at 16 + 1.5 *
		// 71 = 122.5px, and unselected track is drawn before and after it.
		float offsetX = horizontalPadding + (currentPage + scrollOffset) * width;
		paint.setColor(getUnselectedColor());
		canvas.drawRect(horizontalPadding, dotHeight, offsetX, height, paint);
		paint.setColor(getSelectedColor());
		canvas.drawRect(offsetX, dotHeight, offsetX + width, height, paint);
		paint.setColor(getUnselectedColor());
		canvas.drawRect(offsetX + width, dotHeight, getWidth() - horizontalPadding, height, paint);
	}

	private void drawDots(Canvas canvas) {
		int y = dotHeight + dotRadius;
		// Adding 0.5 rounds to the nearest page, e.g. page 2 at offset 0.6 highlights dot 3.
		int pos = (int) (currentPage + scrollOffset + 0.5f);
		int x = dotRadius;
		for (int i = 0; i < indicatorCount; i++) {
			paint.setColor(pos == i ? getSelectedColor() : getUnselectedColor());
			canvas.drawCircle(x, y, dotRadius, paint);
			x += dotRadius + horizontalPadding + dotRadius;
		}
	}

}
