// Stands in for material-dialogs' GravityEnum: where a dialog lines up its text.
package com.afollestad.materialdialogs;

import android.view.Gravity;

public enum GravityEnum {
    START(Gravity.START),
    CENTER(Gravity.CENTER_HORIZONTAL),
    END(Gravity.END);

    private final int gravity;

    GravityEnum(int gravity) {
        this.gravity = gravity;
    }

    /** The android.view.Gravity value. */
    public int getGravityInt() {
        return gravity;
    }
}
