package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.resources.Resources2;

/**
 * Base of the full-page promotion cards in a feed: a background picture with a logo, a title, a
 * description and one action button on top. The type given with setPageboxType picks what the
 * subclass puts in them (applyPageboxContent).
 */
public abstract class SectionUsageTracker<T> extends FrameLayout {
    protected final ImageView backgroundImageView;
    protected final ImageView logoView;
    protected final TextView titleView;
    protected final TextView descriptionView;
    protected final Button actionButton;
    /**
     * Null until setPageboxType is first called.
     */
    protected T pageboxType;

    /**
     * Subclass overrides of onFinishInflate run from this constructor. That is before the
     * subclass's own fields are initialized, so those overrides must not rely on them.
     */
    public SectionUsageTracker(Context context) {
        super(context);
        backgroundImageView = new ImageView(context);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int padding = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        // Black at alpha 0x99 (153 of 255, about 60%), so the white text stays readable over any
        // picture.
        content.setBackgroundColor(0x99000000);

        logoView = new ImageView(context);
        content.addView(logoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // A bare number is read in sp, so the title follows the user's font scale.
        titleView.setTextSize(22);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        descriptionView = new TextView(context);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setGravity(Gravity.CENTER);
        content.addView(descriptionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionButton = new Button(context);
        content.addView(actionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Added after the background picture, so it is drawn over it; pinned to the bottom at its
        // own height.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Built in code, so nothing inflates it: the subclass hook runs here once the views exist.
        onFinishInflate();
    }

    /**
     * Sets the card type and fills the card for it.
     */
    public void setPageboxType(T pageboxType) {
        this.pageboxType = pageboxType;
        // Refills every time, even when the same type is set again.
        applyPageboxContent();
    }

    /**
     * Fills the title, description, button and pictures for the current type.
     */
    protected abstract void applyPageboxContent();
}
