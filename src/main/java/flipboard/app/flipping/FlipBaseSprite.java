/*
 * A FlipPage built with no view or renderer that reports two stored sprites as its previous and
 * next page, and hands out two shared direct float buffers as its front and back texture buffers.
 */
package flipboard.app.flipping;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FlipBaseSprite extends FlipPage {
	LazyPageView frame;
	private FlipPage primarySprite;
	private FlipPage secondarySprite;
	/**
	 * Each buffer holds eight native-order floats (4 vertices × 2 components, 4 bytes each). They
	 * are allocated once in the static block and shared by every instance.
	 */
	protected static final FloatBuffer quadVertices, quadTexCoords;
	static {
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		quadVertices = vbb.asFloatBuffer();

		ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		quadTexCoords = tbb.asFloatBuffer();
	}

	@Override
	public FlipPage getPreviousPage() {
		return primarySprite;
	}

	@Override
	public FlipPage getNextPage() {
		return secondarySprite;
	}

	@Override
	FloatBuffer getFrontTexBuffer() {
		return quadVertices;
	}

	@Override
	FloatBuffer getBackTexBuffer() {
		return quadTexCoords;
	}

	public Boolean enabled;

	protected FlipBaseSprite() {
		super(null, null);
	}
}
