/*
 * Contract for views that show one feed item in a section: binding, wiring action clicks, a top
 * offset, and access to the item and its View.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface FeedItemView {

    void setActionClickListener(int actionIndex, View.OnClickListener clickListener);

    void bindItem(Section currentSection, FeedItem item);

    boolean setTopOffset(int i);

    FeedItem getItem();

    boolean isCollapsible();

    View getView();
}
