package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A checkable button whose text and button drawable take one of four colors by state: normal,
 * checked, pressed, and checked while pressed.
 */
public class FLChameleonToggleButton extends CompoundButton {

    public FLChameleonToggleButton(Context context) {
        super(context);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the normal, checked, pressed, and checked pressed state colors.
     */
    public void setColors(int defaultColor, int checkedColor, int pressedColor, int checkedPressedColor) {
        // The first matching entry wins, so the combined state comes first and the empty set last.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        // Colors pair by index with the states above, so both arrays must be reordered together.
        // For example, index 0 (checked and pressed) takes checkedPressedColor.
        int[] colors = new int[]{checkedPressedColor, checkedColor, pressedColor, defaultColor};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // Text and button drawable share the one list, so they change color together.
        setTextColor(colorStateList);
        setButtonTintList(colorStateList);
    }

    /**
     * A click flips the checked state by itself only while no click listener is set; a listener
     * that is set decides the state (for example to keep two toggles exclusive).
     */
    @Override
    public void toggle() {
        // CompoundButton.performClick calls toggle before the click listener. With a listener set,
        // the state stays unchanged until the listener changes it.
        if (!hasOnClickListeners()) {
            super.toggle();
        }
    }
}
