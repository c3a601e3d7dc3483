package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * A text sprite that rotates and shows its back text while the angle is above the threshold, and its front text
 * otherwise.
 *
 */
public class FlipSpriteDown extends FlipTextSprite {
	/**
	 * The texts shown when the sprite is not flipped and when it is.
	 */
	private final String frontText, backText;
	/**
	 * The angle at which the sprite switches between its front and back text.
	 */
	public static float flipThreshold = 1.0f;

	/**
	 * Create a new flip sprite.
	 * 
	 * @param view the view to which this sprite will belong.
	 * @param renderer the renderer that is handling all of the rendering steps.
	 * @param frontText the text that should be displayed when the sprite is not flipped.
	 * @param backText The text that should be displayed when the sprite is flipped.
	 * @param margin The padding around the bitmap.
	 */
	public FlipSpriteDown(FlipView2 view, FlipRenderer renderer, String frontText, String backText, int margin, Typeface typeface) {
		super(view, renderer, margin, typeface);
		this.frontText = frontText;
		this.backText = backText;
		setText(frontText);
	}

	@Override
	protected void updateLayout() {
		super.updateLayout();
		// The sprite is pinned to the bottom-left of the page, which mirrors FlipSpriteUp.
		offsetY2 = bitmapHeight / 2f - margin - height / 2;
		offsetX2 = -pageWidth / 2 + margin + width / 2;
	}

	@Override
	public void setAngle(float angle) {
		super.setAngle(angle);
		// This runs on every setAngle, whether or not the sprite is visible. Above the threshold
		// it turns to 180 and shows backText.
		if (angle > flipThreshold) {
			if (targetAngle != 180f) {
				targetAngle = 180f;
				setText(backText);
				lastUpdateTime = System.currentTimeMillis();
			}
		}
		else {
			if (targetAngle != 0f) {
				targetAngle = 0f;
				setText(frontText);
				lastUpdateTime = System.currentTimeMillis();
			}
		}
	}
}
