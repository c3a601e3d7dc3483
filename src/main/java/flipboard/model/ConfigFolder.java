/*
 * A content-drawer folder whose children are its config sections, identified by groupid and tested
 * against the GROUP_ID_ constants through isGroup.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigFolder extends ContentDrawerListItemBase {
    public String groupid;
    public String remoteid;
    public String categoryTitle;
    public List<ConfigSection> sections;

    /**
     * False when this folder has no groupid, even if the argument is null too.
     */
    public boolean isGroup(@GroupId String groupid) {
        return this.groupid != null && this.groupid.equals(groupid);
    }

    public @interface GroupId {
    }

    public static final String GROUP_ID_FAVORITES = "_favorites_";
    public static final String GROUP_ID_FEATURED = "featured";
    public static final String GROUP_ID_NEW = "new";
    public static final String GROUP_ID_SIMPLIFIED_UI = "simplifiedui";
    public static final String GROUP_ID_EXPLORE_SPOTLIGHT = "exploreSpotlight";

    /**
     * Builds the child list once from sections and caches it in children, so later edits to
     * sections do not show; null sections give an empty list.
     */
    @Override
    public List<ContentDrawerListItem> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            if (sections != null) {
                children.addAll(sections);
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
