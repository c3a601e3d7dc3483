// Stand-in for the Helpshift SDK: converts dp to pixels for the context's display.
package com.helpshift.s;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
