/*
 * Supplies default behavior for content drawer items. Title, description and icon come from plain
 * fields, getName mirrors the title, and most other queries return fixed defaults such as null, 0
 * or false. Folder status follows getChildren, which subclasses override to supply children.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

public abstract class ContentDrawerListItemBase extends JsonBean implements ContentDrawerListItem {
    public String title;
    public String description;
    public String icon;
    /**
     * Transient, so Java serialization and Gson's default rules skip the cached children and the
     * view flags below.
     */
    public transient List<ContentDrawerListItem> children;
    public transient boolean clipRound = false;

    public transient boolean invisible;

    @Override
    public String getName() {
        return getTitle();
    }

    public void setName(String value) {
        setTitle(value);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        // String.valueOf turns a null argument into the text "null", so title is never null after
        // this call.
        this.title = String.valueOf(title);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public boolean isFolder() {
        // False in the base, because its getChildren returns null. A subclass becomes a folder by
        // returning any list, even an empty one.
        return getChildren() != null;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }
}
