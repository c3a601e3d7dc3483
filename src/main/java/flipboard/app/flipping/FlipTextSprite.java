package flipboard.app.flipping;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import flipboard.toolbox.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders text next to a sprite. The sprite is rotated when the target angle changes.
 *
 */
public abstract class FlipTextSprite extends FlipPage {
	private final Typeface typeface;
	/**
	 * The width of the back rectangle.
	 */
	float width;
	/**
	 * The height of the back rectangle.
	 */
	float height;
	/**
	 * The padding around the view.
	 */
	final float margin;
	/**
	 * The Y offset that will be applied before the sprite and its text are drawn.
	 */
	float offsetY2;
	/**
	 * The X offset that will be applied before the sprite and its text are drawn.
	 */
	float offsetX2;
	/**
	 * True to draw this sprite, false to just render the bitmap back
	 */
	protected boolean visible = true;
	long lastUpdateTime;
	float currentAngle = 0f;
	float targetAngle = 0f;
	/**
	 * One texture id being used to render the text. 
	 */
	private int[] textureIds2 = new int[1];
	/**
	 * Indicates that the text in this sprite is outdated, and needs to be updated.
	 */
	private boolean textDirty = false;

	protected static final FloatBuffer quadVertices, quadTexCoords;
	private static final FloatBuffer sideVertices, sideTexCoords;
	private static final FloatBuffer textVertices, textTexCoords;
	private String text;
	static {
		// Each direct buffer holds four vertices; a quad buffer takes 4 × 2 floats × 4 bytes = 32
		// bytes and a 3D one takes 4 × 3 × 4 = 48 bytes. Native byte order is required because GL
		// reads these buffers directly.
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		quadVertices = vbb.asFloatBuffer();

		ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		quadTexCoords = tbb.asFloatBuffer();

		vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		sideVertices = vbb.asFloatBuffer();

		tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		sideTexCoords = tbb.asFloatBuffer();

		tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		textTexCoords = tbb.asFloatBuffer();

		// Used to render the text
		vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		textVertices = vbb.asFloatBuffer();
	}
	/**
	 * Construct a new text sprite.
	 * 
	 * @param view the view to which this sprite will belong.
	 * @param renderer the renderer that is handling all of the rendering steps.
	 */
	public FlipTextSprite(FlipView2 view, FlipRenderer renderer, int padding, Typeface typeface) {
		super(view, renderer);
		this.typeface = typeface;
		snapshotMode = true;

		renderer.getGlView().getContext();
		this.margin = padding;
	}

	/**
	 * Set the visibility of this sprite.
	 * 
	 * @param visible True to draw this sprite and its text.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Sets the text; the text texture is rebuilt on the next frame.
	 * 
	 * @param text the new text to render.
	 */
	void setText(String text) {
		this.text = text;
		synchronized (this) {
			textDirty = true;
		}
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);
		if (visible) {
			drawFrame(gl);
		}
	}

	/**
	 * Reads the back rectangle size and rebuilds the shared side quad. Subclasses override this to
	 * set offsetX2/offsetY2 after calling super, which relies on width and height already being
	 * set.
	 */
	protected void updateLayout() {
		width = context.backRect.width();
		height = context.backRect.height();

		{
			// Vertex order is top-right, top-left, bottom-right, bottom-left, which gives one quad
			// when drawn as a four-vertex triangle strip.
			float[] verts = {
					width / 2, height / 2, 0,
					width / -2, height / 2, 0,
					width / 2, height / -2, 0,
					width / -2, height / -2, 0,
			};
			sideVertices.put(verts);
			sideVertices.position(0);
		}

		PointF textureScale = context.textureScale;
		// The texture coordinates are scaled by textureScale, so that only the used part of a
		// padded texture is sampled.
		float[] texCoord = {
				textureScale.x, 0,
				0, 0,
				textureScale.x, textureScale.y,
				0, textureScale.y,
		};
		sideTexCoords.put(texCoord);
		sideTexCoords.position(0);
	}

	private void drawFrame(GL10 gl) {
		// A width of zero means the layout has not been computed yet, so the first frame builds it
		// lazily.
		if (width == 0) {
			updateLayout();
		}
		// Animate the current angle towards the target angle
		if (targetAngle != currentAngle) {
			long newTime = System.currentTimeMillis();
			if (currentAngle != targetAngle) {
				// Rotation speed is 0.8 degrees per millisecond, so a 180 degree turn takes about
				// 225 ms. The value is clamped so it never overshoots targetAngle.
				float tangle = 0.8f * (newTime - lastUpdateTime);
				if (currentAngle < targetAngle) {
					currentAngle += tangle;
					if (currentAngle > targetAngle) {
						currentAngle = targetAngle;
					}
				}
				else {
					currentAngle -= tangle;
					if (currentAngle < targetAngle) {
						currentAngle = targetAngle;
					}
				}
				// Another frame is requested while the angle is still moving, so the animation
				// keeps going without outside redraws.
				context.getGlView().requestRender();
			}
			lastUpdateTime = newTime;
		}

		// Draw the sprite and the text
		{
			// Depth testing is turned off so the overlay is always drawn on top, and it is turned
			// back on at the end of this block.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_BLEND);

			gl.glPushMatrix();
			gl.glTranslatef(offsetX2, offsetY2, 0);

			// The inner push limits the rotation to the sprite quad, so the text that follows is
			// only translated and not rotated.
			gl.glPushMatrix();
			gl.glRotatef(currentAngle, 0, 0, 1);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, context.getTextureIds()[1]);
			{
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			}
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glFrontFace(GL10.GL_CCW);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, sideVertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sideTexCoords);

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glPopMatrix();

			// Render the text part
			synchronized (this) {
				if (textDirty) {
					gl.glDeleteTextures(1, textureIds2, 0);

					TextView frontView = new TextView(context.getGlView().getContext());
					frontView.setTextColor(Color.WHITE);
					frontView.setTypeface(typeface);
					frontView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					frontView.setText(text);
					frontView.setBackgroundResource(android.R.color.transparent);

					// Unpadded by the width of the background sprite.
					int availableWidth = (int) (pageWidth - (width + margin * 3));
					frontView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(bitmapHeight, MeasureSpec.AT_MOST));
					frontView.layout(0, 0, frontView.getMeasuredWidth(), frontView.getMeasuredHeight());
					// If the measured size is empty, textDirty stays true and the rebuild is
					// retried on the next frame. The previous texture has already been deleted by
					// then.
					if (frontView.getWidth() > 0 && frontView.getHeight() > 0) {
						PageTexture textSnapShot = ScreenshotPool.getInstance(context.getGlView().getContext(), -1).createScreenshot(frontView);

						// Create the texture
						gl.glEnable(GL10.GL_CULL_FACE);
						gl.glGenTextures(1, textureIds2, 0);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[0]);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						float texwidth = 1, texheight = 1;
						// Without NPOT support, the texture is allocated at the next power of two
						// and the snapshot is uploaded into its corner. For example, a 200×40
						// snapshot gives a 256×64 texture with coordinates 0.78 and 0.625.
						if (!context.npotSupported) {
							// Pad the texture size
							int pw = Util.nextPowerOfTwo(textSnapShot.getWidth());
							int ph = Util.nextPowerOfTwo(textSnapShot.getHeight());
							texwidth = (float) textSnapShot.getWidth() / pw;
							texheight = (float) textSnapShot.getHeight() / ph;
							gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, pw, ph, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
							gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, textSnapShot.getWidth(), textSnapShot.getHeight(), GL10.GL_RGBA,
									GL10.GL_UNSIGNED_BYTE, textSnapShot.getPixelBuffer());
						}
						else {
							gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textSnapShot.getWidth(), textSnapShot.getHeight(), 0, GL10.GL_RGBA,
									GL10.GL_UNSIGNED_BYTE, textSnapShot.getPixelBuffer());
						}
						// Setup the vertex buffer
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[0]);
						float w2 = frontView.getWidth(), h2 = frontView.getHeight();
						// The text quad is left-anchored at x = 0 and roughly vertically centred.
						// The int cast snaps the top edge to a whole pixel.
						float[] verts2 = {
								w2,     (int) (h2 / 2.0f),      0,
								0,    (int) (h2 / 2.0f),      0,
								w2,     (int) (h2 / 2.0f) - h2, 0,
								0,    (int) (h2 / 2.0f) - h2, 0,
						};
						textVertices.put(verts2);
						textVertices.position(0);
						float[] texCoord2 = {
								texwidth, 0,
								0, 0,
								texwidth, texheight,
								0, texheight,
						};
						textTexCoords.put(texCoord2);
						textTexCoords.position(0);
						textDirty = false;
					}
				}
			}
			// The text is moved to the right of the sprite, past half its width plus one margin.
			gl.glTranslatef(width / 2 + margin, 0, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds2[0]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textVertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textTexCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glDisable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glPopMatrix();
		}
	}

	@Override
	void reset(GL10 gl) {
		super.reset(gl);
		// The id is zeroed after deletion so that later binds use the default texture rather than
		// a stale name.
		gl.glDeleteTextures(1, textureIds2, 0);
		textureIds2[0] = 0;
	}

	@Override
	void releaseBitmap() {
		super.releaseBitmap();
		// The text texture is marked for rebuild once the page bitmap is released.
		textDirty = true;
	}

	@Override
	FloatBuffer getFrontTexBuffer() {
		return quadVertices;
	}

	@Override
	FloatBuffer getBackTexBuffer() {
		return quadTexCoords;
	}
}
