/*
 * A ProgressBar whose progress drawable is a circle outline with a filled wedge that grows
 * clockwise from twelve o'clock. Callers set progress as a fraction through setProgressPercent
 * against a max of 100. ArcProgressDrawable reads the level the ProgressBar gives it, 0 to 10000,
 * to size the wedge. test returns its argument unchanged.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import flipboard.resources.Resources2;
import flipboard.toolbox.listeners.Predicate;

public class FLBusyView extends ProgressBar implements Predicate {

    public FLBusyView(Context context) {
        // Only the three-argument constructor installs ArcProgressDrawable and sets the max to
        // 100; the other two keep the inherited drawable and max.
        this(context, null);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLBusyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProgressDrawable(new ArcProgressDrawable());
        setMax(100);
    }

    /**
     * Sets the progress as a fraction of the maximum.
     *
     * @param percent 0.0 to 1.0
     */
    public void setProgressPercent(float percent) {
        // Truncates, e.g. 0.456 with max 100 gives 45; progress is set and the view redrawn only
        // when that level differs.
        int level = (int) (percent * getMax());
        if (level != getProgress()) {
            setProgress((int) (percent * getMax()));
            invalidate();
        }
    }

    @Override
    public boolean test(boolean value) {
        return value;
    }

    /**
     * A drawable which paints an oval and fills the inside arched as if the view
     * were a clock, starting at the top. Level 0 shows a small random minimum
     * slice and level 10000 is a full circle.
     */
    class ArcProgressDrawable extends ShapeDrawable {

        /**
         * A fraction between 0.03 and 0.12, picked once per drawable, so level 0 still shows a
         * wedge of 10.8 to 43.2 degrees.
         */
        private float minSweep;

        private Paint strokePaint;
        private Paint fillPaint;

        private RectF arcBounds;

        public ArcProgressDrawable() {
            int color = android.support.v4.content.ContextCompat.getColor(getContext(), Resources2.ColorRes.determinate_busy_view_color);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(4);
            strokePaint.setStyle(Paint.Style.STROKE);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            arcBounds = new RectF();
            minSweep = (float) (.03 + (Math.random() * .09));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect clipBounds = canvas.getClipBounds();
            // The circle is shrunk by the stroke width and centred in the clip bounds so the
            // outline is not cut off.
            float size = Math.min(clipBounds.width(), clipBounds.height()) - (strokePaint.getStrokeWidth());
            arcBounds.top = clipBounds.height() / 2f - (size / 2f);
            arcBounds.left = clipBounds.width() / 2f - (size / 2f);
            arcBounds.bottom = arcBounds.top + size;
            arcBounds.right = arcBounds.left + size;

            canvas.drawOval(arcBounds, strokePaint);
            // For example, minSweep 0.05 at level 5000 gives (0.05 + 0.5 × 0.95) × 360 = 189
            // degrees, drawn from -90 (the top) as a pie slice to the centre.
            float sweep = (minSweep + (((float) getLevel() / 10000f) * (1f - minSweep))) * 360f;
            canvas.drawArc(arcBounds, -90, sweep, true, fillPaint);
        }
    }
}
