/*
 * Picasso transformation that crops a bitmap to its centered square, paints that square as an
 * anti-aliased circle through a clamped bitmap shader, and can stroke a colored ring over the
 * circle's edge. The result is a new ARGB_8888 bitmap, and the source is recycled.
 */
package flipboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    private int borderWidth;
    private int borderColor;

    public CircleTransformation(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int size = Math.min(width, height);
        // Shrinking the radius by half the border keeps the centered stroke inside the bitmap:
        // size 100 and border 4 give radius 48, so the ring spans 46 to 50.
        final float radius = (float) (size - borderWidth) / 2;
        final Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        if (width != height) {
            // source isn't square, move viewport to center
            Matrix matrix = new Matrix();
            // A 200x100 source gives size 100 and a shift of (-50, 0), so the middle square is
            // sampled.
            matrix.setTranslate(-(width - size) / 2, -(height - size) / 2);
            shader.setLocalMatrix(matrix);
        }

        final Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        final float centerX = (float) size / 2;
        final float centerY = (float) size / 2;

        final Canvas canvas = new Canvas(target);
        canvas.drawCircle(centerX, centerY, radius, paint);

        if (borderWidth > 0) {
            final Paint borderPaint = new Paint();
            borderPaint.setColor(this.borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(this.borderWidth);

            canvas.drawCircle(centerX, centerY, radius, borderPaint);
        }

        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();

        return target;
    }

    @Override
    public String key() {
        // Transformations with the same border width and color give the same key, so Picasso can
        // reuse their cached results.
        return String.valueOf(borderWidth) + String.valueOf(borderColor);
    }

}
