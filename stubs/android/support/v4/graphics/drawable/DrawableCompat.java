// Stands in for the support library's DrawableCompat: on the framework every Drawable tints itself,
// so wrap gives the drawable back and setTint hands on to it.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    private DrawableCompat() {
    }

    /**
     * This gives the same drawable back at every API level, while the support library wraps it
     * below API 23.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
