/*
 * Wraps a bitmap used as a page texture: views or page content are drawn into it through a canvas,
 * and its pixels are exposed as a ByteBuffer. When the bitmap's backing byte array can be read by
 * reflection, that array is wrapped directly; otherwise each draw copies the pixels into a
 * separate buffer. width and height record the last drawn area, which can be smaller than the
 * bitmap.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PageTexture {
    /**
     * Shared by all instances; set to null when the lookup or an access fails, after which new
     * textures use a copied buffer.
     */
    private static Field bufferField;

    static {
        try {
            bufferField = Bitmap.class.getDeclaredField("mBuffer");
            bufferField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    private final Bitmap bitmap;
    private final Canvas canvas;
    private int width;
    private int height;
    private int backgroundColor;
    private ByteBuffer pixelBuffer;
    private byte[] pixels;

    PageTexture(Bitmap bitmap, int backgroundColor) {
        this.bitmap = bitmap;
        this.canvas = new Canvas(bitmap);
        this.backgroundColor = backgroundColor;
        if (bufferField != null) {
            try {
                pixels = (byte[]) bufferField.get(bitmap);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                bufferField = null;
                pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            }
        } else {
            pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        }
    }

    private void syncPixels() {
        // Only the copy path needs work here; with reflection, pixels already refers to the array
        // read from the bitmap.
        if (bufferField == null) {
            ((Buffer) pixelBuffer).rewind();
            bitmap.copyPixelsToBuffer(pixelBuffer);
            pixels = pixelBuffer.array();
        }
    }

    void drawView(View source, int width, int height) {
        this.width = width;
        this.height = height;
        // Without a background the view would draw over pixels left from an earlier page, so the
        // bitmap is cleared to the background color first.
        if (null == source.getBackground()) {
            bitmap.eraseColor(backgroundColor);
        }

        int state = canvas.save();
        if ((source.getScrollX() | source.getScrollY()) != 0) {
            canvas.translate(-source.getScrollX(), -source.getScrollY());
        }

        if (source instanceof LazyPageView) {
            final LazyPageView lpv = (LazyPageView) source;
            // When ensureChild returns true the page is measured and laid out at its existing
            // measured size before its current page is drawn.
            if (lpv.ensureChild()) {
                source.measure(View.MeasureSpec.makeMeasureSpec(source.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(source.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                source.layout(0, 0, source.getMeasuredWidth(), source.getMeasuredHeight());
            }
            lpv.drawCurrentPage(canvas);
        } else {
            source.draw(canvas);
        }

        canvas.restoreToCount(state);
        syncPixels();
    }
    public ByteBuffer getPixelBuffer() {
        return pixels != null? ByteBuffer.wrap(pixels) : null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void renderPage(PageContent source, int pageIndex) {
        width = source.getWidth();
        height = source.getHeight();
        source.drawPage(canvas, pageIndex);

        syncPixels();
    }

    public boolean canHold(int width, int height) {
        // Compares against the bitmap's full size, not the last drawn area.
        return bitmap.getWidth() >= width && bitmap.getHeight() >= height;
    }

    public Bitmap transformedBitmap(Matrix matrix) {
        // Crops to the last drawn width and height before applying the matrix, with filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
