// Stands in for palette-v7's Palette: counts a bitmap's colours (5 bits a channel, on a copy of at
// most 112x112 pixels) and gives the most common one as the dominant colour.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseIntArray;

public final class Palette {
    private static final int RESIZE_BITMAP_AREA = 112 * 112;

    public static final class Builder {
        private final Bitmap mBitmap;

        public Builder(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                throw new IllegalArgumentException("Bitmap is not valid");
            }
            mBitmap = bitmap;
        }

        public Palette generate() {
            Bitmap bitmap = mBitmap;
            int area = bitmap.getWidth() * bitmap.getHeight();
            if (area > RESIZE_BITMAP_AREA) {
                double scale = Math.sqrt(RESIZE_BITMAP_AREA / (double) area);
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.ceil(bitmap.getWidth() * scale)),
                        Math.max(1, (int) Math.ceil(bitmap.getHeight() * scale)), false);
            }
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            SparseIntArray histogram = new SparseIntArray();
            for (int pixel : pixels) {
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                int key = ((Color.red(pixel) >> 3) << 10) | ((Color.green(pixel) >> 3) << 5) | (Color.blue(pixel) >> 3);
                histogram.put(key, histogram.get(key) + 1);
            }
            // The single most common quantized colour wins here; the library groups colours by
            // median cut into at most 16 swatches, filtering out near-black and near-white ones by
            // default, and takes the most populous swatch.
            int bestKey = -1;
            int bestCount = 0;
            for (int i = 0; i < histogram.size(); i++) {
                if (histogram.valueAt(i) > bestCount) {
                    bestCount = histogram.valueAt(i);
                    bestKey = histogram.keyAt(i);
                }
            }
            Integer dominant = bestKey < 0 ? null : Color.rgb(upscale((bestKey >> 10) & 0x1f),
                    upscale((bestKey >> 5) & 0x1f), upscale(bestKey & 0x1f));
            return new Palette(dominant);
        }

        private static int upscale(int value5) {
            return (value5 << 3) | (value5 >> 2);
        }
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    private final Integer mDominantColor;

    Palette(Integer dominantColor) {
        mDominantColor = dominantColor;
    }

    public int getDominantColor(int defaultColor) {
        return mDominantColor != null ? mDominantColor : defaultColor;
    }
}
