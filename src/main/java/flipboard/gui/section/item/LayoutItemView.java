/*
 * Fixed-content feed view that only inflates a layout resource into itself. Every FeedItemView
 * method is a no-op or returns a fixed answer, so it holds no item and ignores offsets and click
 * listeners.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public class LayoutItemView extends FrameLayout implements FeedItemView {
    public LayoutItemView(Context context, ViewGroup parent, int defaultStyle) {
        super(context);
        // defaultStyle is used as a layout resource id and attached with this FrameLayout as the
        // root.
        LayoutInflater.from(context).inflate(defaultStyle, this, true);
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActionClickListener(int actionIndex, OnClickListener clickListener) {

    }

    @Override
    public void bindItem(Section currentSection, FeedItem item) {

    }

    @Override
    public boolean setTopOffset(int i) {
        // Returning false reports that the offset was not applied.
        return false;
    }

    @Override
    public FeedItem getItem() { return null; }
}
