package flipboard.gui;

import android.view.View;

/**
 * What the app's text views have in common (FLTextView, FLStaticTextView, FLSearchEditText), so a
 * view found in a layout can be filled without knowing which of them it is.
 */
public interface FLTextView2 {

    void setText(CharSequence text);

    CharSequence getText();

    void setTextColor(int color);

    float getTextSize();

    void setVisibility(int visibility);

    int getVisibility();

    void setOnClickListener(View.OnClickListener listener);

    /**
     * Sets the text size in the given unit (a TypedValue.COMPLEX_UNIT_* value). An implementation
     * overrides this or setTextSizeWithUnit.
     */
    default void setTextSize(int unit, int size) {
        // Each default calls the other. An implementation that overrides neither recurses until
        // the stack overflows.
        setTextSizeWithUnit(unit, size);
    }

    /**
     * The same as setTextSize(unit, size), for views whose own setTextSize reads another unit.
     */
    default void setTextSizeWithUnit(int unit, int size) {
        setTextSize(unit, size);
    }
}
