package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * Holds the pages of one item's detail view stacked on each other and shows one of them at a time
 * (setDisplayedChild).
 */
public class ItemContainerView extends ViewAnimator {

    public ItemContainerView(Context context) {
        super(context);
    }

    /**
     * The attribute form lets layouts inflate this view.
     */
    public ItemContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
