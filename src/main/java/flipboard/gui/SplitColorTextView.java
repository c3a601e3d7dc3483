/*
 * Draws its text in two colours, split by horizontal pixel bands. Text between clipStart and
 * clipEnd uses the highlight colour, and the rest uses the base colour. Each band is drawn by
 * clipping the canvas and running the normal text drawing again.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import flipboard.toolbox.Util;

/**
 * A text view which selectively draws part of its text with one color and the
 * rest with another.
 */
public class SplitColorTextView extends FLTextView {

    private int clipStart;
    private int clipEnd;
    private int highlightColor;
    private int baseColor;

    public SplitColorTextView(Context context) {
        super(context);
    }

    public void setHighlight(int baseColor, int highlightColor, int clipStart, int clipEnd) {
        this.baseColor = baseColor;
        this.highlightColor = highlightColor;

        // Bounds are clamped to the current width. Before layout the width is 0, so both bounds
        // become 0.
        clipStart = Util.clamp(clipStart, 0, getWidth());
        clipEnd = Util.clamp(clipEnd, 0, getWidth());
        // Redraws only when the bounds change. A change of colour alone with the same bounds does
        // not invalidate.
        if (clipStart != this.clipStart || clipEnd != this.clipEnd) {
            this.clipStart = clipStart;
            this.clipEnd = clipEnd;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A band covering the whole width, or an empty band, needs only one pass. The full band is
        // drawn in the highlight colour and the empty band in the base colour.
        if ((clipStart <= 0 && clipEnd >= getWidth()) || clipStart == clipEnd) {
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(highlightColor);
            }
            else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        }
        else {
            // Three clipped passes. For example, width 200 with a band of 50..120 draws 0-50 in
            // base, 50-120 in highlight and 120-200 in base.
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(0, 0, clipStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(clipStart, 0, clipEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
