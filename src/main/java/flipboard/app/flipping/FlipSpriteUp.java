package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * A text sprite that rotates and shows its front text while the angle is below the threshold, and its back text
 * otherwise.
 *
 */
public class FlipSpriteUp extends FlipTextSprite {
	/**
	 * The texts shown when the sprite is flipped and when it is not.
	 */
	private final String frontText, backText;
	/**
	 * The angle at which the sprite switches between its front and back text.
	 */
	public static float flipThreshold = 2.1415927f;
	/**
	 * Create a new flip sprite.
	 * 
	 * @param view the view to which this sprite will belong.
	 * @param renderer the renderer that is handling this sprite.
	 * @param frontText the text that should be displayed when the sprite is flipped.
	 * @param backText the text that should be displayed when the sprite is not flipped, or NULL for none
	 * @param padding The padding around the text.
	 */
	public FlipSpriteUp(FlipView2 view, FlipRenderer renderer, String frontText, String backText, int padding, Typeface typeface) {
		super(view, renderer, padding, typeface);
		this.frontText = frontText;
		this.backText = backText;
		setText(backText);
	}

	@Override
	protected void updateLayout() {
		super.updateLayout();
		// The sprite is pinned to the top-left of the page, inset by margin, with the y axis
		// pointing down from the page centre.
		offsetY2 = -bitmapHeight / 2f + margin + height / 2;
		offsetX2 = -pageWidth / 2 + margin + width / 2;
	}

	@Override
	protected void onAngleChanged(float angle) {
		super.onAngleChanged(angle);
		if (visible) {
			// Below the threshold the sprite turns to 180 and shows frontText; otherwise it turns
			// to 0 and shows backText. The targetAngle check keeps the text from being reset on
			// every angle change.
			if (angle < flipThreshold) {
				if (targetAngle != 180f) {
					targetAngle = 180f;
					context.getGlView().getContext();
					setText(frontText);
					// The animation clock is reset so that the first frame's step does not include
					// the time spent idle.
					lastUpdateTime = System.currentTimeMillis();
				}
			}
			else {
				if (targetAngle != 0f) {
					targetAngle = 0f;
					context.getGlView().getContext();
					setText(backText);
					lastUpdateTime = System.currentTimeMillis();
				}
			}
		}
	}
}
