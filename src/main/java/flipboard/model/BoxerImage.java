/*
 * Describes one image with its size, a focus point in refWidth by refHeight coordinates and
 * alternate renditions, and picks among those renditions by size.
 */
package flipboard.model;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

public class BoxerImage {

    @Expose
    public List<BoxerImage> alternates = Collections.emptyList();

    @Expose
    public String url;

    @Expose
    public long width;

    @Expose
    public long height;

    @Expose
    public Point focus;

    @Expose
    public long refWidth;

    @Expose
    public long refHeight;

    @Expose
    public boolean graphic;

    /**
     * Example: focus (300, 200) with reference 1200x800 gives (0.25, 0.25); null without a focus
     * or with a non-positive reference dimension.
     */
    public PointF getRelativeFocus() {
        if (focus != null && refHeight > 0 && refWidth > 0) {
            return new PointF(((float) focus.x) / refWidth, ((float) focus.y) / refHeight);
        }
        return null;
    }

    /**
     * An alternate replaces the current pick only if it has a URL and is strictly larger on both
     * axes; returns this when none is.
     */
    public BoxerImage biggest() {
        BoxerImage biggest = this;
        for (BoxerImage alternate : alternates) {
            if (alternate.url != null && alternate.width > biggest.width && alternate.height > biggest.height) {
                biggest = alternate;
            }
        }
        return biggest;
    }

    /**
     * Each alternate is checked against the current pick, so list order can change the result.
     * Example: for 400x300 the floor is 300x225, and a 350x260 alternate beats a 500x400 original.
     */
    public String bestUrlForSize(int width, int height) {
        BoxerImage best = this;
        for (BoxerImage alternate : alternates) {
            // step down to smaller alternates as long as they stay above three quarters of the requested size
            if (alternate.width < best.width && alternate.height < best.height
                    && alternate.width > width * .75 && alternate.height > height * .75) {
                best = alternate;
            }
        }
        return best.url;
    }
}
