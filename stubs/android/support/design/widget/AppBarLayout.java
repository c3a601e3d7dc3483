// Stands in for the design library's AppBarLayout: a vertical LinearLayout at the top of a screen.
// Only the behavior of a CoordinatorLayout parent scrolls it; in the app's only layout it sits in a
// plain LinearLayout, so its offset never changes and there is nothing to tell the listeners.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Dropped here; the library's AppBarLayout keeps and calls listeners.
     */
    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
    }

    public void removeOnOffsetChangedListener(OnOffsetChangedListener listener) {
    }
}
