package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer lists (sections, folders, accounts, headers). getItemType tells the
 * drawer adapter which kind of row to build.
 */
public interface ContentDrawerListItem {
    /**
     * Each row class returns its own fixed number, such as 1 for a header and 4 for a config
     * section.
     */
    int getItemType();

    String getName();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    String getIcon();

    String getTitleSuffix();

    boolean isFolder();

    boolean isInvisible();

    void setIsInvisible(boolean invisible);

    boolean isDisabled();

    boolean canEdit();

    boolean isVerified();

    List<ContentDrawerListItem> getChildren();

    String getService();

    int getUnreadCount();

    boolean hideImageURL();
}
