/*
 * Feed item view that can also be given a sidebar group's pagebox content.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxItem extends FeedItemView {
    void setPagebox(SidebarGroup sidebarGroup);
}
