package flipboard.app.flipping;

import android.util.Log;

import flipboard.toolbox.Format;
import flipboard.toolbox.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page is a flat, two-sided rectangular surface which can be drawn to.
 * It is drawn as two halves, each a triangle strip folded at the angle of its page,
 * textured from the bitmap that was handed to {@link #setBitmap(PageTexture)} and uploaded by {@link #loadTexture(GL10)}.
 */
public class FlipPage {

    public int drawCount = 0;
    public int updateCount = 0;
    public boolean needsBitmapLoad = true;
    public boolean needsBitmapUpdate = true;
    public boolean needsLayout;
    public boolean released;
    public boolean snapshotMode = false;

    // fraction of the flip duration a linked flip waits after its neighbor started
    public static float flipTimeScale = 0.1f;
    public boolean linkedFlip; // Imitates the next/previous page when flipping: the animations are tied

    // Vertex positions (four vertices of x, y, z) of the two halves of the page
    protected static final float[] frontVertices = new float[4*3];
    protected static final float[] backVertices = new float[4*3];

    private static final float[] frontColorArray = new float[4 * 4];
    private static final float[] backColorArray = new float[4 * 4];

    private static final FloatBuffer frontColorBuffer;
    private static final FloatBuffer backColorBuffer;

    private static final float[] frontTexCoords = new float[8];
    private static final float[] backTexCoords = new float[8];

    protected static final FloatBuffer frontTexBuffer;
    protected static final FloatBuffer backTexBuffer;

    protected static final FloatBuffer frontVertexBuffer;
    protected static final FloatBuffer backVertexBuffer;

    static {
        for (int i = 0; i < frontColorArray.length; i++) {
            backColorArray[i] = frontColorArray[i] = 1;
        }

        ByteBuffer frontColorBytes = ByteBuffer.allocateDirect(frontColorArray.length * 4);
        frontColorBytes.order(ByteOrder.nativeOrder());
        frontColorBuffer = frontColorBytes.asFloatBuffer();

        ByteBuffer backColorBytes = ByteBuffer.allocateDirect(frontColorArray.length * 4);
        backColorBytes.order(ByteOrder.nativeOrder());
        backColorBuffer = backColorBytes.asFloatBuffer();

        ByteBuffer frontTexBytes = ByteBuffer.allocateDirect(frontTexCoords.length * 4);
        frontTexBytes.order(ByteOrder.nativeOrder());
        frontTexBuffer = frontTexBytes.asFloatBuffer();

        ByteBuffer backTexBytes = ByteBuffer.allocateDirect(backTexCoords.length * 4);
        backTexBytes.order(ByteOrder.nativeOrder());
        backTexBuffer = backTexBytes.asFloatBuffer();

        ByteBuffer frontBytes = ByteBuffer.allocateDirect(frontVertices.length * 4);
        frontBytes.order(ByteOrder.nativeOrder());
        frontVertexBuffer = frontBytes.asFloatBuffer();

        ByteBuffer backBytes = ByteBuffer.allocateDirect(backVertices.length * 4);
        backBytes.order(ByteOrder.nativeOrder());
        backVertexBuffer = backBytes.asFloatBuffer();
    }

    /**
     * The page holds no bitmap or texture until one is set, so configure, setBitmap and
     * loadTexture must all run before it draws with content.
     */
    public FlipPage(FlipView2 owner, FlipRenderer context) {
        this.owner = owner;
        this.context = context;
    }

    /**
     * @param bitmapWidth width of the bitmap to be loaded as the texture for this page
     * @param bitmapHeight height of the bitmap to be loaded as the texture for this page
     * @param pageWidth full width of the page window
     * @param pageHeight full height of the page window
     */
    public void configure(boolean horizontal, int bitmapWidth, int bitmapHeight, int pageWidth, int pageHeight, float offsetX, float offsetY) {
        this.horizontal = horizontal;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.pageWidth = pageWidth;
        // Turns the given offsets into a shift from the page window's center to the bitmap's
        // center. For example, pageWidth 1000, bitmapWidth 800 and offsetX 0 give -500 + 400 =
        // -100.
        this.offsetY = -pageHeight / 2.0f + bitmapHeight / 2.0f + offsetY;
        this.offsetX = -pageWidth / 2.0f + bitmapWidth / 2.0f + offsetX;

        // The texture size and coordinates depend on the bitmap size, so they are recomputed each
        // time the page is configured.
        updateTextureCoords();
    }

    /**
     * This writes into the shared static coordinate arrays and buffers, so the result belongs to
     * whichever page ran it last.
     */
    protected void updateTextureCoords() {
        // Pick an appropriate texture size
        if (!context.npotSupported) {
            // use next higher power of two size for this texture
            textureWidth = Util.nextPowerOfTwo(bitmapWidth);
            textureHeight = Util.nextPowerOfTwo(bitmapHeight);
            sizeAdjusted = true;
        } else {
            // A size that is already even is used as it is, and sizeAdjusted is left unchanged.
            textureWidth = bitmapWidth;
            textureHeight = bitmapHeight;
            // use the bitmap's size, rounded up to even dimensions
            if ((textureWidth & 1) == 1) {
                // An odd size grows by one, for example 301 to 302, so the texture is larger than
                // the bitmap and must be filled with glTexSubImage2D.
                textureWidth++;
                sizeAdjusted = true;
            }

            if ((textureHeight & 1) == 1) {
                textureHeight++;
                sizeAdjusted = true;
            }
        }

        // Calculate the scales for u and v
        float scaleU, scaleV;
        if (snapshotMode) {
            // Scale relative to the context's front rect
            scaleU = (float)bitmapWidth / context.frontRect.width();
            scaleV = (float)bitmapHeight / context.frontRect.height();
        } else {
            // Show all of the bitmap content by scaling appropriately to the texture size
            scaleU = (float)bitmapWidth / textureWidth;
            // Limits the coordinates to the filled part of a padded texture. For example, a
            // 300-pixel bitmap in a 512 texture gives scaleU of about 0.586.
            scaleV = (float)bitmapHeight / textureHeight;
        }
        // In horizontal mode the front half samples v from 0 to 0.5 and the back half samples v
        // from 0.5 to 1. In vertical mode the halves split u in the same way.
        if (horizontal) {
            frontTexCoords[0] = 1; frontTexCoords[1] = 0;
            frontTexCoords[2] = 0; frontTexCoords[3] = 0;
            frontTexCoords[4] = 1; frontTexCoords[5] = 0.5f;
            frontTexCoords[6] = 0; frontTexCoords[7] = 0.5f;

            backTexCoords[0] = 1; backTexCoords[1] = 0.5f;
            backTexCoords[2] = 0; backTexCoords[3] = 0.5f;
            backTexCoords[4] = 1; backTexCoords[5] = 1;
            backTexCoords[6] = 0; backTexCoords[7] = 1;
        } else {
            frontTexCoords[0] = 0; frontTexCoords[1] = 0;
            frontTexCoords[2] = 0; frontTexCoords[3] = 1;
            frontTexCoords[4] = 0.5f; frontTexCoords[5] = 0;
            frontTexCoords[6] = 0.5f; frontTexCoords[7] = 1;

            backTexCoords[0] = 0.5f; backTexCoords[1] = 0;
            backTexCoords[2] = 0.5f; backTexCoords[3] = 1;
            backTexCoords[4] = 1; backTexCoords[5] = 0;
            backTexCoords[6] = 1; backTexCoords[7] = 1;
        }

        // Even indexes are u and odd indexes are v, so each axis gets its own scale.
        for (int i = 0; i < frontTexCoords.length; i++) {
            if (i % 2 == 0) {
                frontTexCoords[i] *= scaleU;
                backTexCoords[i] *= scaleU;
            } else {
                frontTexCoords[i] *= scaleV;
                backTexCoords[i] *= scaleV;
            }
        }

        FloatBuffer frontBuffer = getFrontTexBuffer();
        // draw reads this buffer while holding the same lock. The position goes back to 0 because
        // put advances it and GL reads from the current position.
        synchronized (frontBuffer) {
            frontBuffer.put(frontTexCoords);
            frontBuffer.position(0);
        }

        FloatBuffer backBuffer = getBackTexBuffer();
        synchronized (backBuffer) {
            backBuffer.put(backTexCoords);
            backBuffer.position(0);
        }
    }

    FloatBuffer getFrontTexBuffer() {
        // In snapshot mode the coordinates come from FlipTextSprite's buffers, and this page's own
        // buffers are not used.
        return snapshotMode ? FlipTextSprite.quadVertices : frontTexBuffer;
    }

    FloatBuffer getBackTexBuffer() {
        return snapshotMode ? FlipTextSprite.quadTexCoords : backTexBuffer;
    }

    /**
     * Sets the bitmap data that will be drawn by this page at the next draw call
     * @param bitmap Pixel data to use on the page
     */
    public void setBitmap(PageTexture bitmap) {
        context.acquire("setBitmap");
        try {
            if (bitmap != null) {
                // The load flags are cleared even when the bitmap arrives too late and is dropped.
                needsBitmapLoad = false;
                needsBitmapUpdate = false;
                // Once the context has released its bitmaps, a late bitmap is recycled at once
                // instead of being kept.
                if (context.bitmapsReleased) {
                    // Too late
                    ScreenshotPool.release(bitmap);
                } else {
                    if (this.bitmap != null) {
                        // The bitmap being replaced is recycled, so each page holds at most one
                        // bitmap.
                        ScreenshotPool.release(this.bitmap);
                    }
                    this.bitmap = bitmap;
                    context.getGlView().requestRender();
                }
            }
        } finally {
            // The context lock is released even if recycling or requesting a render throws.
            context.release();
        }
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Sets the angle of the page, clamped to 0 to PI.
     * @param newAngle radians to set the angle to.
     */
    public void setAngle(float newAngle) {
        updateCount++;
        // Clamps the angle to the range 0 to PI. For example, -0.2 becomes 0 and 4 becomes PI.
        newAngle = Math.min((float) Math.PI, Math.max(0, newAngle));

        // Renders and neighbor notifications happen only on a real change, but updateCount rises
        // on every call.
        boolean changed = angle != newAngle;
        angle = newAngle;

        if (changed) {
            context.getGlView().requestRender();

            // keep the neighbor's angle synchronized
            FlipPage nextPage = getNextPage();
            if (nextPage != null) {
                nextPage.onAngleChanged(newAngle);
            }
        }
    }

    protected void onAngleChanged(float newAngle) {
    }

    public float getPreviousAngle() {
        FlipPage prev = getPreviousPage();
        // With no previous page this returns 0, which counts as lying flat.
        return prev != null ? prev.getAngle() : 0;
    }

    boolean horizontal;

    public boolean hasTexture() {
        // A texture id of 0 means no GL texture is attached.
        return textureIds[0] != 0;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    /** Draw this page. */
    public void draw(GL10 gl) {
        if (frontVertices == null) {
            return;
        }

        drawCount++;

        gl.glPushMatrix();

        // Move the page to its current position
        gl.glTranslatef(offsetX, -offsetY, 0);

        // Bind textures
        if (snapshotMode) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, context.getTextureIds()[0]);
        } else if (textureIds[0] != 0) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        // Angles are measured from PI, so a page at rest at PI yields 0 here. The front half folds
        // with the previous page's angle, and the back half folds with this page's angle.
        float backAngle = (float) Math.PI - getPreviousAngle();
        float currentAngle = (float) Math.PI - angle;
        // calculate new vertex positions (in one dimension, since the other ones will be constant)
        float verticalSpan = (horizontal ? bitmapHeight / 2f : bitmapWidth / 2f);
        final float backYOne = (float)(Math.sin(backAngle) * verticalSpan);
        final float backYTwo = (float)(-Math.cos(backAngle) * verticalSpan);
        // Worked example: at angle PI, currentAngle is 0, so frontYOne is 0 and frontYTwo equals
        // verticalSpan, which leaves the half flat.
        final float frontYOne = (float)(Math.sin(currentAngle) * verticalSpan);
        final float frontYTwo = (float)(Math.cos(currentAngle) * verticalSpan);

        // Vertex i occupies indexes 3i to 3i+2 as x, y, z. Two vertices of each strip sit on the
        // fold line, and the other two carry the angle-dependent positions.
        if (horizontal) {
            backVertices[1] = backVertices[2] = backVertices[4] = backVertices[5] = 0f;
            frontVertices[7] = frontVertices[8] = frontVertices[10] = frontVertices[11] = 0f;
            float halfWidth = bitmapWidth / 2f;
            frontVertices[0] = frontVertices[6] = halfWidth;
            frontVertices[3] = frontVertices[9] = -halfWidth;
            backVertices[0] = backVertices[6] = halfWidth;
            backVertices[3] = backVertices[9] = -halfWidth;
            frontVertices[1] = frontVertices[4] = backYTwo;
            frontVertices[2] = frontVertices[5] = backYOne;
            backVertices[7] = backVertices[10] = -frontYTwo;
            backVertices[8] = backVertices[11] = frontYOne;
        } else {
            backVertices[0] = backVertices[2] = backVertices[3] = backVertices[5] = 0f;
            frontVertices[6] = frontVertices[8] = frontVertices[9] = frontVertices[11] = 0f;
            float halfHeight = bitmapHeight / 2f;
            frontVertices[1] = frontVertices[7] = halfHeight;
            frontVertices[4] = frontVertices[10] = -halfHeight;
            backVertices[1] = backVertices[7] = halfHeight;
            backVertices[4] = backVertices[10] = -halfHeight;
            frontVertices[0] = frontVertices[3] = -backYTwo;
            frontVertices[2] = frontVertices[5] = backYOne;
            backVertices[6] = backVertices[9] = frontYTwo;
            backVertices[8] = backVertices[11] = frontYOne;
        }

        frontVertexBuffer.put(frontVertices);
        frontVertexBuffer.position(0);
        backVertexBuffer.put(backVertices);
        backVertexBuffer.position(0);

        // Enable texture wrapping
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glFrontFace(GL10.GL_CCW);

        // Shade both halves depending on this page's and the previous page's angle
        float fade = 1;
        float frontShadow = 1;
        // fade darkens this page as it opens toward 0. At angle 0 it is 1 - 0.6 = 0.4. Past PI/2 a
        // light shadow is used instead, 0.925 at PI/2.
        if (angle < (float) Math.PI / 2) {
            fade = (float)(1 - Math.cos(angle) * 0.6f);
        } else {
            frontShadow = (float)(1 - Math.sin(angle) * 0.075f);
        }
        float backShadow = 1;
        float previousPageAngle = getPreviousAngle();
        float previousFade;
        // When the previous page is past PI/2, the back half darkens down to 0.4 at PI. Otherwise
        // the front's far edge gets the light shade.
        if (previousPageAngle > (float) Math.PI / 2) {
            backShadow = (float)(Math.cos(previousPageAngle) * 0.6f + 1);
            previousFade = 1;
        } else {
            previousFade = (float)(1 - Math.sin(previousPageAngle) * 0.075f);
        }

        // Only the RGB entries are written. The alpha entries (3, 7, 11, 15) keep the 1 set in the
        // static initializer. The first two vertices take one shade and the last two take the
        // other.
        frontColorArray[0] = frontColorArray[1] = frontColorArray[2] = frontColorArray[4] = frontColorArray[5] = frontColorArray[6] = fade;
        frontColorArray[8] = frontColorArray[9] = frontColorArray[10] = frontColorArray[12] = frontColorArray[13] = frontColorArray[14] = fade * previousFade;
        frontColorBuffer.put(frontColorArray);
        frontColorBuffer.position(0);

        gl.glColorPointer(4, GL10.GL_FLOAT, 0, frontColorBuffer);

        // .put is not atomic. synchronize when reading.
        synchronized (getFrontTexBuffer()) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, frontVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getFrontTexBuffer());
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, frontVertices.length / 3);
        }

        backColorArray[0] = backColorArray[1] = backColorArray[2] = backColorArray[4] = backColorArray[5] = backColorArray[6] = frontShadow * backShadow;
        backColorArray[8] = backColorArray[9] = backColorArray[10] = backColorArray[12] = backColorArray[13] = backColorArray[14] = backShadow;
        backColorBuffer.put(backColorArray);
        backColorBuffer.position(0);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, backColorBuffer);

        synchronized (getBackTexBuffer()) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getBackTexBuffer());
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, backVertices.length / 3);
        }

        // Client states are disabled again so that later drawing on the same GL context does not
        // inherit these arrays.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glPopMatrix();
    }

    /**
     * Uploads the pending bitmap of this page into its GL texture and releases the bitmap.
     */
    public void loadTexture(GL10 gl) {
        final long start = System.currentTimeMillis();
        updateTextureCoords();
        context.acquire("load gl texture");
        boolean foundTexture = false;
        try {
            if (bitmap != null) {
                // Returning here still releases the context lock through the finally block. It
                // also skips the off-screen draw and keeps the bitmap for a later attempt.
                if (textureHeight == 0 || textureWidth == 0) {
                    Log.w("flipping", Format.format("Size is 0 for page %s while trying to load a bitmap", pageIndex));
                    return;
                }

                if (textureIds[0] == 0) {
                    // No texture yet, see if there's one we can steal
                    int stealTexture = context.takeCachedTexture(textureWidth, textureHeight);
                    if (stealTexture != 0) {
                        foundTexture = true;
                        textureIds[0] = stealTexture;
                    }
                }

                if (sizeAdjusted) {
                    if (textureIds[0] == 0) {
                        gl.glGenTextures(1, textureIds, 0);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                        // Storage is allocated empty at the padded size, and the bitmap then fills
                        // only its top-left corner.
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
                    }
                    else {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                    }
                    gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmap.getPixelBuffer());
                } else {
                    if (textureIds[0] == 0) {
                        gl.glGenTextures(1, textureIds, 0);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                        // When the sizes match, the storage is allocated and filled in one upload.
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmap.getPixelBuffer());
                    }
                    else {
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
                        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap.getWidth(), bitmap.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bitmap.getPixelBuffer());
                    }
                }

                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

                // After the upload the pixels live in GL, so the bitmap is recycled and the field
                // is cleared.
                ScreenshotPool.release(bitmap);
                bitmap = null;
            }
        } finally {
            context.release();
        }

        // Runs outside the lock. The draw is shifted two page widths to the side so the new
        // texture gets used once without being seen.
        if (!foundTexture) {
            // Draw once off-screen unless a cached texture was reused
            gl.glPushMatrix();
            gl.glTranslatef(pageWidth * 2, 0, 0);
            draw(gl);
            gl.glPopMatrix();
        }
    }

    boolean isSettledWithTexture() {
        // The page counts as settled only when it and the previous page lie flat and a texture is
        // attached.
        return isAtRest() && textureIds[0] != 0;
    }

    /**
     * Drops the texture and the pending bitmap of this page so that it loads them again.
     */
    void reset(GL10 gl) {
        // Clearing the id makes hasTexture false, so the next loadTexture must take or generate a
        // texture.
        textureIds[0] = 0;
        releaseBitmap();
        released = false;
        needsBitmapLoad = true;
    }

    void releaseBitmap() {
        // Bitmap changes happen under the context lock, the same as in setBitmap and loadTexture.
        context.acquire("release bitmap");
        try {
            if (bitmap != null) {
                ScreenshotPool.release(bitmap);
                bitmap = null;
            }
        } finally {
            context.release();
        }
    }

    int lastPageIndex = -1;

    int pageIndex;

    protected PageTexture bitmap;

    protected int textureWidth;
    protected int textureHeight;

    protected int[] textureIds = new int[1];

    /**
     * If set to true, the texture has been allocated at a different size than the bitmap,
     * and needs glTexSubImage2D rather than glTexImage2D.
     */
    boolean sizeAdjusted;
    private float flipStartAngle;
    private float flipTargetAngle;
    protected long flipStartTime;
    protected final FlipView2 owner;
    protected FlipRenderer context;
    /**
     * Starts at PI, which is the resting value the drawing math treats as flat.
     */
    protected float angle = (float) Math.PI;   // Angle of the page, 0 to PI
    FlipUtil.Direction flipDirection; // Animate this page toward the next or previous page
    boolean flipBackwards;
    protected float offsetX;
    protected float offsetY;

    // source texture dimensions
    protected int bitmapWidth;
    protected int bitmapHeight;

    // actual dimensions of one page
    protected int pageWidth;

    protected float flipDuration;
    private volatile boolean flipping;

    public void startFlip(FlipUtil.Direction direction, boolean allowTap, float velocity) {
        // The default duration is 375 ms for horizontal flips and 300 ms for vertical flips.
        startFlipWithDuration(direction, allowTap, velocity, horizontal ? 375 : 300, true);
    }

    // Start flipping toward the next page
    // Currently assumes that the direction is the same as when the drag started.
    // If allowTap is true, the owner is told about flips that go backwards.
    public void startFlipWithDuration(FlipUtil.Direction direction, boolean allowTap, float velocity, int duration, boolean allowTimeScaling) {
        flipDuration = duration;
        flipDirection = direction;
        float velocitySpeed = 0.006f;
        // A near-zero velocity is replaced by ±0.006, signed toward the nearer side. For example,
        // 0.002 at angle 2.0 becomes 0.006. Faster velocities are capped at ±0.1.
        if (Math.abs(velocity) < velocitySpeed) {
            if (getAngle() > (float) Math.PI / 2) {
                velocity = velocitySpeed;
            } else {
                velocity = -velocitySpeed;
            }
        } else {
            if (velocity > 0) {
                velocity = Math.min(velocity, 0.1f);
            } else {
                velocity = Math.max(velocity, -0.1f);
            }
        }
        // A flip is backwards when its velocity opposes the requested direction. Only then is the
        // owner told that a flip started.
        if (allowTap) {
            if (flipDirection == FlipUtil.Direction.NEXT) {
                if (velocity < 0) {
                    owner.onFlipStarted(FlipUtil.Direction.NEXT);
                    flipBackwards = true;
                } else {
                    flipBackwards = false;
                }
            } else {
                if (velocity > 0) {
                    owner.onFlipStarted(FlipUtil.Direction.PREVIOUS);
                    flipBackwards = true;
                } else {
                    flipBackwards = false;
                }
            }
            owner.setFlipAllowed(flipBackwards);
        }
        // A positive velocity measures from PI and a negative one from 0. The target is the
        // current angle plus the clamped velocity.
        if (velocity > 0) {
            flipStartAngle = (float) Math.PI;
        } else {
            flipStartAngle = 0;
        }
        flipTargetAngle = angle + velocity;
        flipStartTime = System.currentTimeMillis();

        // The neighbor checked is the one flipping ahead in the requested direction.
        FlipPage neighborFlip = flipDirection == FlipUtil.Direction.NEXT ? getPreviousPage() : getNextPage();
        if (neighborFlip != null && neighborFlip.linkedFlip) {
            // start no earlier than the linked neighbor
            if (allowTimeScaling) {
                // The delay is flipTimeScale times the duration. For example, 0.1 × 300 ms = 30 ms
                // after the neighbor started.
                flipStartTime = Math.max(System.currentTimeMillis(), neighborFlip.flipStartTime + (int) (flipTimeScale * flipDuration));
            } else {
                flipStartTime = Math.max(System.currentTimeMillis(), neighborFlip.flipStartTime);
            }
        }
    }

    public float getFlipStartAngle() {
        return flipStartAngle;
    }

    public float getFlipTargetAngle() {
        return flipTargetAngle;
    }

    public float getFlipProgress() {
        // Progress is elapsed time over duration, clamped to between 0.001 and 1. For example, 150
        // ms of 300 gives 0.5. A start time still in the future gives 0.001.
        return Util.clamp((System.currentTimeMillis() - flipStartTime) / flipDuration, 0.001f, 1.0f);
    }

    // true when both this page and the previous page lie flat
    public boolean isAtRest() {
        float previousAngle = getPreviousAngle();
        // A tolerance of 0.001 radians counts values near 0 or PI as flat, since float angles may
        // not land exactly on the ends.
        return ((angle >= (float) Math.PI - 0.001 || angle <= 0.001) && (previousAngle >= (float) Math.PI - 0.001 || previousAngle <= 0.001));
    }

    public boolean isFlipping() {
        return flipping;
    }

    public void setFlipping(boolean flipping) {
        this.flipping = flipping;
    }

    public FlipPage getNextPage() {
        // Neighbors are looked up by index in the context each time, so they follow changes to
        // pageIndex.
        return context.getPage(pageIndex + 1);
    }

    public FlipPage getPreviousPage() {
        return context.getPage(pageIndex - 1);
    }
}
