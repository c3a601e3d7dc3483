/*
 * Draws a stack of flipping pages with OpenGL ES 1.0 on a GLSurfaceView. allPages holds the start
 * bookend at index 0, then the regular pages (also kept in pages, shifted by one), then the end
 * bookend last. Each onDrawFrame recycles stale textures, moves linked-flip pages toward their
 * angles, draws the pages that stand far enough apart in depth-sorted order, then draws curl
 * sprite pairs and the optional overlay. A re-entrant semaphore lock lets other threads change the
 * page lists between frames. The start and end pages must be set before addPage is called.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Util;

/**
 * Renders the flipping pages with OpenGL.
 * <p/>
 * Methods that touch the page lists take the lock through {@link #acquire(String)}, so they can be called from any thread.
 */
public class FlipRenderer implements GLSurfaceView.Renderer {
    /**
     * In radians, PI/20 is about 0.157, or 9 degrees. A page is drawn only when its angle is at
     * least this far past the previous page's angle, and curl sprites within this distance of flat
     * are skipped.
     */
    public static float minFlipAngle = (float) (Math.PI / 20);
    /**
     * Lock ensuring that only one thread at a time runs in locked contexts such as onDrawFrame.
     */
    private final Semaphore glLock = new Semaphore(1, false);
    /**
     * Time just before waiting for glLock; subtracting it from lockAcquireTime gives how long the
     * last owner waited.
     */
    private long lockTime;
    private long lockAcquireTime;
    /**
     * Name of the function that last acquired glLock.
     */
    private String lockOwner;
    /**
     * Thread that holds glLock, or null when it is free; acquire compares against it to detect
     * re-entry.
     */
    private Thread glThread;
    /**
     * Keep track of re-entrant acquires.
     */
    private AtomicInteger lockDepth = new AtomicInteger();
    private final boolean isTablet;
    private final Interpolator decelerateInterpolator;
    private final Interpolator curlInterpolator;
    /**
     * Slot 0 holds the front image texture and slot 1 the back image texture, both created in
     * onSurfaceCreated.
     */
    private int[] textureIds = new int[2];
    Rect frontRect;
    Rect backRect;
    /**
     * Fraction of the back texture that the back bitmap fills: (1, 1) with NPOT support, otherwise
     * less than 1 where the bitmap was padded to a power of two.
     */
    PointF textureScale;
    private final Drawable frontImage;
    private final Drawable backImage;
    private final GLSurfaceView glView;
    private final FlipView2 controller;
    /**
     * Order is start bookend, regular pages, end bookend, so pages index n sits at allPages index
     * n + 1.
     */
    private final ArrayList<FlipPage> allPages;
    private final ArrayList<FlipPage> pages;
    /**
     * Scratch list filled and cleared within each frame.
     */
    private final ArrayList<FlipPage> visiblePages;
    private final Comparator<FlipPage> depthComparator;
    public boolean npotSupported;
    /**
     * Set by markSizeChanged and cleared by the next onDrawFrame after it has recycled every page
     * texture once.
     */
    private boolean sizeChanged;

    /**
     * Read once per frame as superPending: it holds backward linked flips open at completion and
     * keeps lastTopPage on screen when no page qualifies as visible.
     */
    private boolean showingBack;
    private FlipSpriteDown startPage;
    private FlipSpriteUp endPage;

    /**
     * Z scale applied to the model view, 0.4 on tablets and 0.45 otherwise, set in
     * onSurfaceCreated.
     */
    private float pageDepthScale;
    /**
     * Negative eye-to-page distance computed in onSurfaceChanged, so that a plane of the view's
     * height at this depth exactly fills the vertical field of view.
     */
    protected float viewDepth;

    /**
     * Last page drawn in the most recent frame that had visible pages.
     */
    private FlipPage lastTopPage;
    /**
     * Pages whose textures are recycled at the start of the next frame.
     */
    private final List<FlipPage> pendingDelete;
    /**
     * Pages running their own flip animation, stored in pairs next to each other.
     */
    private final ArrayList<FlipBaseSprite> curlPages;

    /**
     * Both lists are guarded by the pendingRunnables monitor; a runnable moves to runningRunnables
     * in one frame and is posted to the main thread in the next.
     */
    private final List<Runnable> pendingRunnables;
    private final List<Runnable> runningRunnables;

    /**
     * Both drawables must be BitmapDrawable instances, because onSurfaceCreated casts them to
     * upload their bitmaps.
     */
    public FlipRenderer(FlipView2 controller, Context context, boolean isTablet, Drawable frontImage, Drawable backImage) {
        this.isTablet = isTablet;
        this.frontImage = frontImage;
        this.backImage = backImage;
        allPages = new ArrayList<FlipPage>();
        pages = new ArrayList<FlipPage>();
        visiblePages = new ArrayList<FlipPage>();
        depthComparator = new Comparator<FlipPage>() {

            private FlipPage tmp;

            @Override
            public int compare(FlipPage p1, FlipPage p2) {
                // A page sorted later is drawn later and becomes lastTopPage.
                return orderPages(p1, p2);
            }

            public int orderPages(FlipPage p1, FlipPage p2) {
                int modifier = 1;
                FlipPage left = p1;
                FlipPage right = p2;

                // Swaps so that left always has the lower pageIndex; modifier flips the sign back
                // so that compare(a, b) equals -compare(b, a).
                if (p2.pageIndex < p1.pageIndex) {
                    tmp = left;
                    left = right;
                    right = tmp;
                    modifier = -1;
                }
                // If both angles are equal, the lower-index page sorts last. Otherwise the
                // lower-index page goes first when its angle is below PI/2 and last when it is
                // not. For example, with pages 3 and 4, page 3 at 0.5 rad is drawn before page 4,
                // while page 3 at 2.0 rad is drawn after it.
                return modifier * (left.angle == right.angle ? 1 : (left.angle < Math.PI / 2 ? -1 : 1));
            }
        };

        pendingDelete = new ArrayList<FlipPage>(4);
        curlPages = new ArrayList<FlipBaseSprite>();
        pendingRunnables = new ArrayList<Runnable>();
        runningRunnables = new ArrayList<Runnable>();
        glView = controller.glView;
        this.controller = controller;

        // DecelerateInterpolator maps t to 1 - (1 - t)^(2 * factor). At t = 0.5 the tablet factor
        // gives about 0.89 and the phone factor about 0.57.
        if (isTablet) {
            decelerateInterpolator = new DecelerateInterpolator(1.6f);
        } else {
            decelerateInterpolator = new DecelerateInterpolator(0.6f);
        }
        curlInterpolator = new FlipInterpolator();
        frontRect = new Rect(0, 0, frontImage.getIntrinsicWidth(), frontImage.getIntrinsicHeight());
        backRect = new Rect(0, 0, backImage.getIntrinsicWidth(), backImage.getIntrinsicHeight());
    }

    public void setShowingBack(boolean showingBack) {
        this.showingBack = showingBack;
    }

    /**
     * Re-entrant: when the calling thread already owns the lock, only the depth is raised.
     * Otherwise the call blocks without regard to interrupts. Each call must be paired with
     * release on the same thread.
     */
    public void acquire(String source) {
        Thread thisThread = Thread.currentThread();
        if (thisThread == glThread) {
            lockDepth.incrementAndGet();
            return;
        }

        long startTime = System.currentTimeMillis();
        glLock.acquireUninterruptibly();
        lockTime = startTime;
        lockAcquireTime = System.currentTimeMillis();
        lockOwner = source;
        glThread = thisThread;

        lockDepth.incrementAndGet();
    }

    /**
     * Same as acquire, but returns false if the lock is not free within timeout milliseconds or if
     * the wait is interrupted. Only a true result must be paired with release.
     */
    public boolean tryAcquire(String source, long timeout) {
        Thread thisThread = Thread.currentThread();
        if (thisThread == glThread) {
            lockDepth.incrementAndGet();
            return true;
        }

        long startTime = System.currentTimeMillis();
        try {
            if (glLock.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                lockTime = startTime;
                lockAcquireTime = System.currentTimeMillis();
                lockOwner = source;
                glThread = thisThread;

                lockDepth.incrementAndGet();
                return true;
            }
        } catch (InterruptedException ignore) {
        }
        return false;
    }

    /**
     * Throws unless the caller owns the lock. Only the release that brings the depth back to zero
     * frees the semaphore; at depth 2 the lock stays held.
     */
    public void release() {
        if (Thread.currentThread() != glThread) {
            throw new RuntimeException("wrong thread!");
        }
        if (lockDepth.decrementAndGet() == 0) {
            glThread = null;
            glLock.release();
        }
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    /**
     * index counts regular pages only, so the page goes into allPages at index + 1. For example,
     * with pages [A, B] and allPages [S, A, B, E], addPage(X, 1) raises the pageIndex of B and E,
     * then gives pages [A, X, B] and allPages [S, A, X, B, E].
     */
    public void addPage(FlipPage page, int index) {
        acquire("addPage");
        try {
            if (startPage == null || endPage == null) {
                throw new RuntimeException("Set start and end bookend pages before adding regular pages");
            }
            int i = index + 1;
            for (; i < allPages.size(); i++) {
                allPages.get(i).pageIndex++;
            }
            page.pageIndex = index;
            pages.add(index, page);
            allPages.add(index + 1, page);
        } finally {
            release();
        }
    }

    void removePage(int index) {
        acquire("removePage");
        try {
            FlipPage page = pages.remove(index);
            // A page taken out mid linked flip gets the same controller callbacks that onDrawFrame
            // gives when such a flip completes.
            if (page.linkedFlip) {
                if (page.flipBackwards) {
                    controller.onFlipCompleted(page.flipDirection);
                }
                controller.onFlipFinished(page);
            }
            // With a null gl, recyclePage always puts an existing texture into freeTextures,
            // whatever the budget.
            recyclePage(null, page, true);
            // The + 1 skips the start bookend; later entries, the end page included, are shifted
            // down by one.
            allPages.remove(index + 1);
            for (int i = index + 1; i < allPages.size(); i++) {
                allPages.get(i).pageIndex--;
            }
        } finally {
            release();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Decides below whether the back bitmap can be uploaded at its own size or must be padded
        // to power-of-two dimensions.
        npotSupported = gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_OES_texture_npot");

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0f, 0f, 0f, 0f);

        gl.glClearDepthf(1f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // Source colour at full weight plus destination scaled by one minus source alpha, which is
        // blending for premultiplied alpha; blending is switched on only around the overlay draw.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        // Both slots are deleted before regenerating; OpenGL ignores texture name 0, so this is
        // harmless on the first surface.
        gl.glDeleteTextures(2, textureIds, 0);
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, ((BitmapDrawable) frontImage).getBitmap(), 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);

        gl.glGenTextures(1, textureIds, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        Bitmap backBitmap = ((BitmapDrawable) backImage).getBitmap();
        if (npotSupported) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, backBitmap, 0);
            textureScale = new PointF(1, 1);
        } else {
            // For example, a 300x200 back bitmap is stored in a 512x256 texture, which gives
            // textureScale (0.586, 0.781).
            int width = Util.nextPowerOfTwo(backBitmap.getWidth());
            int height = Util.nextPowerOfTwo(backBitmap.getHeight());
            // Allocates the padded texture with no data; texSubImage2D then fills only its
            // top-left corner with the bitmap.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, backBitmap);
            textureScale = new PointF((float) backRect.width() / width, (float) backRect.height() / height);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);

        if (isTablet) {
            pageDepthScale = 0.4f;
        } else {
            pageDepthScale = 0.45f;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // half of the 45 degree field of view and its complement, in radians
        float fov = 0.39269906f;
        // For h = 800 this gives about -965.7.
        viewDepth = (float) (-h / 2f / Math.sin(fov) * Math.sin(1.1780972f));
        // Near and far planes sit just around the page plane and h/2 in front of it. For h = 800
        // they are about 565.6 and 965.8, which keeps rotated pages inside the depth range.
        GLU.gluPerspective(gl, 45.0f, w / (float) h, -viewDepth - h / 2f - .1f, -viewDepth + .1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL10.GL_CULL_FACE);
    }

    /**
     * Maximum number of free textures kept for reuse.
     */
    private int textureBudget;

    void setTextureBudget(int textureBudget) {
        this.textureBudget = textureBudget;
    }

    /**
     * Recycle the texture of a FlipPage, caching it for reuse when allowed.
     * @param gl null when just releasing page references
     */
    void recyclePage(GL10 gl, FlipPage page, boolean allowSaveTexture) {
        // A page without a texture needs no GL work, but snapshot pages such as the bookends are
        // still reset.
        if (!page.hasTexture()) {
            // No texture to recycle; snapshot pages are still reset.
            if (page.snapshotMode) {
                page.reset(gl);
            }
            return;
        }
        // Pages that are not settled keep their texture for now and are left untouched.
        if (!page.isSettledWithTexture()) {
            return;
        }
        int textureId = page.textureIds[0];
        int width = page.textureWidth;
        int height = page.textureHeight;
        // Without a context, the name can only be cached. With one, it is cached only when the
        // caller allows it and fewer than textureBudget entries are held; with a budget of 3 and 3
        // free entries, it is deleted.
        if (gl == null || (allowSaveTexture && freeTextures.size() < textureBudget)) {
            freeTextures.add(new TextureEntry(textureId, width, height));
        } else {
            // Delete texture instead of trying to cache it
            gl.glDeleteTextures(1, page.textureIds, 0);
        }
        page.reset(gl);
    }

    static class TextureEntry {
        TextureEntry(int textureId, int width, int height) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
        }

        int textureId;
        int width;
        int height;
    }

    /**
     * Find and retrieve the ID of a texture with the requested dimensions, or 0 if no such texture is found.
     */
    int takeCachedTexture(int width, int height) {
        // Scans from the newest entry and requires an exact size match; 0 is never a generated
        // texture name, so it signals a miss.
        for (int i = freeTextures.size(); --i >= 0; ) {
            TextureEntry entry = freeTextures.get(i);
            if (entry.width == width && entry.height == height) {
                freeTextures.remove(i);
                return entry.textureId;
            }
        }
        return 0;
    }

    /**
     * All free page textures that can be reused ordered by time of insertion (oldest entries first).
     */
    private List<TextureEntry> freeTextures = new ArrayList<TextureEntry>();


    /**
     * Forget all free page textures.
     */
    private void releaseCachedTextures() {
        if (freeTextures.size() > 0) {
            int[] textureIds = new int[1];
            for (TextureEntry entry : freeTextures) {
                textureIds[0] = entry.textureId;
            }
            freeTextures.clear();
        }
    }

    /**
     * Main render function that does prep, decides what needs rendering and performs the actual draw.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        acquire("onDrawFrame");
        try {
            // showingBack is read once so the whole frame sees a single value.
            boolean superPending = showingBack;
            // True means another frame will be requested; open curl animations alone keep
            // rendering going.
            boolean pending = !curlPages.isEmpty();

            // recycle textures of released pages, or of all pages after a size change
            for (int i = allPages.size(); --i >= 0; ) {
                FlipPage p = allPages.get(i);

                // After a resize every texture is recycled without caching, since cached entries
                // are matched by exact size; otherwise only released pages are recycled, with
                // caching allowed.
                if (sizeChanged) {
                    recyclePage(gl, p, false);
                } else {
                    if (p.released) {
                        recyclePage(gl, p, true);
                    }
                }
            }
            // Queued pages are recycled without caching.
            if (pendingDelete.size() > 0) {
                for (int i = pendingDelete.size(); --i >= 0; ) {
                    recyclePage(gl, pendingDelete.get(i), false);
                }
                pendingDelete.clear();
            }
            gl.glClearColor(0f, 0f, 0f, 0f);

            gl.glLoadIdentity();
            // Moves the scene back to viewDepth so that the z = 0 page plane fills the viewport,
            // then compresses depth by pageDepthScale.
            gl.glTranslatef(0, 0, viewDepth);
            gl.glScalef(1, 1, pageDepthScale);

            int visibleCount = 0;

            int c = allPages.size();
            FlipPage last = null;
            for (int i = 0; i < c; i++) {
                FlipPage p = allPages.get(i);
                if (p.hasBitmap()) {
                    p.loadTexture(gl);
                }
                float f = 0;
                // Angles of pages in a linked flip that is not already flipping are set here from
                // their flip progress.
                if (p.linkedFlip && !p.isFlipping()) {
                    f = p.getFlipProgress();

                    float tmp = decelerateInterpolator.getInterpolation(f);
                    // Interpolates from target toward start. For example, with start 0, target PI
                    // and progress 0.5 on a phone, the interpolation is about 0.565 and a is about
                    // PI * 0.435, or 1.37 rad.
                    float a = p.getFlipTargetAngle() + (p.getFlipStartAngle() - p.getFlipTargetAngle()) * tmp;
                    // Snaps to exactly 0 or PI within 0.001 rad, except for a backward flip that
                    // is heading the other way.
                    if (a < 0.001f && (p.flipDirection == FlipUtil.Direction.NEXT || !p.flipBackwards)) {
                        a = 0;
                    } else if (a >= Math.PI - 0.001f && (p.flipDirection == FlipUtil.Direction.PREVIOUS || !p.flipBackwards)) {
                        a = (float) Math.PI;
                    }
                    p.setAngle(a);

                    if (f == 1) {
                        // At full progress the flip ends, unless showingBack is set and the flip
                        // is backward. Only backward flips report onFlipCompleted, but every
                        // ending flip reports onFlipFinished.
                        if (!superPending || !p.flipBackwards) {
                            p.linkedFlip = false;
                            if (p.flipBackwards) {
                                controller.onFlipCompleted(p.flipDirection);
                            }
                            controller.onFlipFinished(p);
                        }
                    }
                    pending = true;
                }
                // The first page is compared with angle 0. A page is visible only when it is at
                // least minFlipAngle past its predecessor and either it or that predecessor is in
                // a linked flip.
                float a2 = p.getAngle() - (last == null ? 0.0f : last.getAngle());
                if (!(a2 < minFlipAngle) && (p.linkedFlip || (last != null && last.linkedFlip))) {
                    if (f > 0 && f < 1) {
                        pending = true;
                    }
                    visiblePages.add(p);
                    visibleCount++;
                }
                last = p;
            }

            // The colour buffer is cleared only when no pages qualify and there is no lastTopPage
            // to repeat for showingBack; otherwise only depth is cleared.
            if (visiblePages.isEmpty() && (!superPending || lastTopPage == null)) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            } else {
                gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
            }

            if (!visiblePages.isEmpty()) {
                Collections.sort(visiblePages, depthComparator);
                for (int i = 0, size = visiblePages.size(); i < size; i++) {
                    visiblePages.get(i).draw(gl);
                }
                lastTopPage = visiblePages.get(visiblePages.size() - 1);
                visiblePages.clear();
            } else if (superPending) {
                if (lastTopPage != null && !lastTopPage.needsBitmapUpdate) {
                    lastTopPage.draw(gl);
                }
            }

            sizeChanged = false;

            // Once any page is visible, every curl animation is ended: its textures are recycled
            // uncached and the main thread learns how many ended.
            if (visibleCount > 0) {
                for (int i = curlPages.size(); --i >= 0; ) {
                    recyclePage(gl, curlPages.get(i), false);
                }
                final int finishedCount = curlPages.size();
                DisplayUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FlipUtil.endAnimations(finishedCount);
                    }
                });
                curlPages.clear();
            }

            // Walks pairs backward from size - 2, so removing a pair never shifts one not yet
            // visited; with 4 sprites, i is 2 and then 0. The list must hold an even count.
            for (int i = curlPages.size(); (i -= 2) >= 0; ) {
                FlipBaseSprite p1 = curlPages.get(i);
                FlipBaseSprite p2 = curlPages.get(i + 1);
                float f = p1.getFlipProgress();

                float tmp = curlInterpolator.getInterpolation(f);
                // A pair keeps running while progress is below 1, or while the first sprite is
                // disabled or still waiting on a bitmap.
                boolean running = f < 1 || !p1.enabled || p1.needsBitmapLoad;
                if (!running || p1.frame == null || !p1.frame.isVisible()) {
                    recyclePage(gl, p1, false);
                    recyclePage(gl, p2, false);
                    curlPages.remove(i + 1);
                    curlPages.remove(i);

                    // One onAnimationEnded call for each of the two sprites removed.
                    DisplayUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FlipUtil.onAnimationEnded();
                            FlipUtil.onAnimationEnded();
                        }
                    });
                } else {
                    // Only the first sprite of a pair moves; its angle goes from 0 to PI as the
                    // curl interpolation goes from 0 to 1.
                    p1.setAngle(tmp * (float) Math.PI);
                }
            }

            for (int i = curlPages.size(); (i -= 2) >= 0; ) {
                FlipBaseSprite p1 = curlPages.get(i);
                FlipBaseSprite p2 = curlPages.get(i + 1);
                if (p1.hasBitmap()) {
                    p1.loadTexture(gl);
                }
                if (p2.hasBitmap()) {
                    p2.loadTexture(gl);
                }
                // The sprite on the far side of PI/2 is drawn second. A first sprite within
                // minFlipAngle of 0 is skipped, and so is the second sprite when the first is
                // within minFlipAngle of PI.
                if (p1.angle < Math.PI / 2) {
                    if (p1.getAngle() > minFlipAngle) {
                        p1.draw(gl);
                    }
                    p2.draw(gl);
                } else {
                    if (p1.getAngle() < Math.PI - minFlipAngle) {
                        p2.draw(gl);
                    }
                    p1.draw(gl);
                }
            }

            if (overlayPage != null) {
                if (overlayPage.hasBitmap()) {
                    overlayPage.loadTexture(gl);
                }
                // The overlay is drawn last, over everything, with blending; depth test is turned
                // back on and blending off so the next frame starts in the same state.
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glEnable(GL10.GL_BLEND);
                overlayPage.draw(gl);
                gl.glDisable(GL10.GL_BLEND);
                gl.glEnable(GL10.GL_DEPTH_TEST);
            }
            if (pending) {
                glView.requestRender();
            }

            // Errors are only logged; a single glGetError call reports one pending error flag.
            int error = gl.glGetError();
            if (error != GL10.GL_NO_ERROR) {
                if (error == GL10.GL_OUT_OF_MEMORY) {
                    Log.w("OpenGL", "OpenGL is out of memory, that's bad");
                } else if (error == GL10.GL_INVALID_OPERATION) {
                    Log.w("OpenGL", "OpenGL says invalid operation");
                } else if (error == GL10.GL_INVALID_VALUE) {
                    Log.w("OpenGL", "OpenGL says invalid value");
                } else if (error == GL10.GL_INVALID_ENUM) {
                    Log.w("OpenGL", "OpenGL says invalid enum");
                } else if (error == GL10.GL_STACK_OVERFLOW) {
                    Log.w("OpenGL", "OpenGL says stack overflow");
                } else if (error == GL10.GL_STACK_UNDERFLOW) {
                    Log.w("OpenGL", "OpenGL says stack underflow");
                }
            }

            synchronized (pendingRunnables) {
                // Runnables picked up in the previous frame go to the main thread now; newly
                // posted ones wait one more frame, which this frame requests.
                for (Runnable runnable : runningRunnables) {
                    DisplayUtil.runOnMainThread(runnable);
                }
                runningRunnables.clear();

                if (!pendingRunnables.isEmpty()) {
                    runningRunnables.addAll(pendingRunnables);
                    pendingRunnables.clear();
                    glView.requestRender();
                }
            }
        } finally {
            release();
        }
    }


    /**
     * Returns the page at an index; -1 and the page count map to the start and end bookend pages.
     */
    public FlipPage getPage(int index) {
        // With 3 pages, -1 gives the start page, 0 to 2 the regular pages, 3 the end page, and any
        // other index null.
        return index >= 0 && index < pages.size() ? pages.get(index) : index == -1 ? startPage : index == pages.size() ? endPage : null;
    }

    public int getPageCount() {
        return pages.size();
    }

    public int[] getTextureIds() {
        // Returns the live array, not a copy.
        return textureIds;
    }

    public FlipSpriteDown getStartPage() {
        return startPage;
    }

    /**
     * Replaces any earlier start page at the front of allPages. The -1 index matches getPage, and
     * snapshotMode makes recyclePage reset the page even when it has no texture.
     */
    public void setStartPage(FlipSpriteDown startPage) {
        acquire("setStartBookEndPage");
        try {
            if (this.startPage != null) {
                allPages.remove(this.startPage);
            }
            this.startPage = startPage;
            startPage.pageIndex = -1;
            allPages.add(0, startPage);
            startPage.snapshotMode = true;
        } finally {
            release();
        }
    }

    public FlipSpriteUp getEndPage() {
        return endPage;
    }

    /**
     * Replaces any earlier end page and appends the new one, so it stays last; its pageIndex is
     * adjusted only by addPage and removePage.
     */
    public void setEndPage(FlipSpriteUp endPage) {
        acquire("setEndBookEndPage");
        try {
            if (this.endPage != null) {
                allPages.remove(this.endPage);
            }
            this.endPage = endPage;
            allPages.add(endPage);
            endPage.snapshotMode = true;
        } finally {
            release();
        }
    }

    /**
     * Does not request a frame; the runnable reaches the main thread only after two more frames
     * have been drawn.
     */
    public void postGlRunnable(Runnable r) {
        synchronized (pendingRunnables) {
            pendingRunnables.add(r);
        }
    }

    boolean bitmapsReleased;

    /**
     * Runs without a GL context, so texture names are not deleted. Slot 0 of each page is zeroed,
     * the free-texture list is dropped, and any curl animations are ended and counted for
     * FlipUtil.
     */
    void releaseBitmaps() {
        bitmapsReleased = true;

        acquire("noBitmaps");
        try {
            if (!curlPages.isEmpty()) {
                FlipUtil.endAnimations(curlPages.size());
                curlPages.clear();
            }
            for (FlipPage page : allPages) {
                page.releaseBitmap();
                page.textureIds[0] = 0;
            }

            releaseCachedTextures();
        } finally {
            release();
        }
    }

    void allowBitmaps() {
        // Only clears the flag; bitmaps are not restored here.
        bitmapsReleased = false;
    }

    protected FlipPage overlayPage;

    /**
     * Taken under the lock, so a frame in progress finishes with the old value and the next frame
     * recycles every texture.
     */
    public void markSizeChanged() {
        acquire("setSizeChanged");
        try {
            sizeChanged = true;
        } finally {
            release();
        }
    }
}
