package flipboard.app.flipping;

import android.view.animation.Interpolator;

/**
 * Accelerates quadratically up to the split point, then dips slightly and returns to one at the end.
 *
 */
public class FlipInterpolator implements Interpolator {
	private final float splitPoint;
	private final float offset;

	public FlipInterpolator() {
		this(0.7f);
	}

	public FlipInterpolator(float splitPoint) {
		this.splitPoint = splitPoint;
		// The offset is chosen so the second branch gives 1 - offset at input 1 - offset and
		// exactly 1 at input 1. With a split of 0.7, offset is 0.15.
		offset = 0.5f * (1 - splitPoint);
	}

	@Override
	public float getInterpolation(float input) {
		float output;
		if (input < splitPoint) {
			// This is quadratic, 0 to 1, over [0, splitPoint).
			output = input / splitPoint * (input / splitPoint);
		}
		else {
			// Just after the split the output overshoots 1, then drops to about 0.85 and returns
			// to 1. For example, input 0.7 gives 0.85 + 0.0225/0.15 = 1.0.
			output = (float) ((1 - offset) + (Math.pow(input - 1 + offset, 2) * (1 / offset)));
		}
		return output;
	}
}
