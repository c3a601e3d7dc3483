/*
 * Adds section fields to the drawer item base and exposes them through its getters. titleSuffix
 * and imageURL take precedence over the inherited values.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

public abstract class ContentDrawerListItemSection extends ContentDrawerListItemBase {
    public Object remoteid;
    public String sectionTitle;
    public String service;
    /**
     * Maps the JSON key "private", a Java keyword, onto _private.
     */
    @SerializedName("private")
    public boolean _private;
    public String imageURL;
    public String titleSuffix;
    public boolean verified;
    public boolean enumerated;
    public int unreadCount;

    @Override
    public String getTitleSuffix() {
        @SuppressWarnings("RedundantCast")
        final String superTitleSuffix = (titleSuffix != null) ? titleSuffix : (String) super.getTitleSuffix();
        return superTitleSuffix;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String getIcon() {
        // imageURL wins over the base icon field. The inherited icon value applies only when
        // imageURL is null.
        @SuppressWarnings("RedundantCast")
        final String superIcon = (imageURL != null) ? imageURL : (String) super.getIcon();
        return superIcon;
    }
}
