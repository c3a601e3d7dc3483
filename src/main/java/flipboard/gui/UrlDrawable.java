package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.ImageLoader;
import flipboard.util.ShareHelper;

/**
 * A {@code Drawable} which asynchronously downloads its content (a {@code Bitmap}) from a URL.
 * When the content is retrieved, it will be scaled to fit the drawing area, and invalidate itself.
 * <p>
 * While there is no bitmap retrieved, the drawable will not draw anything, and report its intrinsic
 * size as -1.
 */
public class UrlDrawable extends Drawable {
    private Paint paint = new Paint();
    private Bitmap bitmap;

    public UrlDrawable(String url) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // The bitmap is requested at 200x200 through the application context, so loading does not
        // depend on a caller's context.
        ImageLoader.with(flipboardManager.getAppContext())
                .asBitmap()
                .load(url)
                .resize(200, 200)
                .into(new EmptySubscriber<Bitmap>() {
                    @Override
                    public void onNext(Bitmap result) {
                        onBitmapLoaded(result);
                    }
                });
    }

    /**
     * Must run on the UI thread; the shader is rebuilt for the current bounds and the drawable is
     * redrawn.
     */
    void onBitmapLoaded(Bitmap bitmap) {
        ShareHelper.assertUiThread("UrlDrawable:handleDownloadedBitmap");
        this.bitmap = bitmap;
        updateShader(bitmap);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasBitmap()) {
            // drawRect fills the bounds through the shader; the scaling matrix keeps the
            // bitmap aligned to the bounds.
            canvas.drawRect(getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Until the bitmap arrives, nothing is drawn, so the drawable reports TRANSLUCENT.
        return hasBitmap()
                ? bitmap.hasAlpha() ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE
                : PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return hasBitmap() ? bitmap.getHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return hasBitmap() ? bitmap.getWidth() : -1;
    }

    private boolean hasBitmap() {
        return bitmap != null;
    }

    /**
     * The shader matrix depends on the bounds, so it is rebuilt on every resize.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (hasBitmap()) {
            updateShader(bitmap);
        }
    }

    private void updateShader(Bitmap bitmap) {
        RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF drawingAreaRect = new RectF(0, 0, getBounds().width(), getBounds().height());
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio: a 200x100 bitmap in 400x400 bounds scales by 2 to
        // 400x200, offset 100 down. CLAMP extends edge pixels into the leftover area.
        matrix.setRectToRect(bitmapRect, drawingAreaRect, Matrix.ScaleToFit.CENTER);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        paint.setAntiAlias(true);
        paint.setShader(shader);
    }
}
