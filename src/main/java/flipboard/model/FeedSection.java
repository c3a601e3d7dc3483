/*
 * Describes a feed section as plain public fields: source ids, images, author details, magazine
 * settings and subsections. getImage is its only logic, returning the image's URL string or null.
 * Unlike the other models here, it does not extend JsonBean.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedSection {
    public String partnerId;
    public String service;
    public String remoteid;
    public String feedType;
    public Image image;

    public Image mastheadLogoDark;

    public Image mastheadLogoLight;

    public Image tileImage;
    public String title;
    public String authorDisplayName;
    public String authorDescription;
    public Author author;
    /**
     * Defaults to true, and isMember to false, when not set.
     */
    public boolean canAddToFlipboard = true;
    public String userid;
    public Image authorImage;
    public String type;
    public String description;
    public Note reason;
    public Image brick;
    public String socialId;
    public boolean showLogotypeImage;
    public boolean enumerated;
    public AdHints adhints;
    public String noContentDisplayStyle;
    public boolean dynamicFeed;
    public String boardId;
    public List<TopicInfo> subsections;
    public boolean isBlockingAuthor;
    public boolean isMember = false;
    public String contentService;
    public String authorUsername;
    public String verifiedType;
    public String ecommerceCheckoutURL;
    public Author sponsoredAuthor;
    public String magazineTarget;
    public String joinTarget;
    public String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    /**
     * Binds the JSON key "private", which Java reserves, to _private.
     */
    @SerializedName("private")
    public boolean _private;
    public String campaignTarget;

    /**
     * Returns null when image is null rather than failing.
     */
    public String getImage() {
        if (image != null) {
            return image.getImage();
        }
        return null;
    }
}
