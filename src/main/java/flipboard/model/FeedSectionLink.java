/*
 * Models a link to a section or other target, typed by the string constants and identified by type
 * plus remoteid. equals and hashCode both ignore letter case, so links that differ only in case
 * compare equal and hash alike. getImage prefers imageURL over the Image object.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.json.JsonBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FeedSectionLink extends JsonBean {
    public static final String TYPE_LINK = "link";
    public static final String TYPE_SUBSECTION = "subsection";
    public static final String TYPE_PROFILE = "profile";
    /** A section link that is a magazine.  */
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_COMMUNITY = "community";
    public static final String TYPE_TOPIC = "topic";
    /** A section link that points to a board */
    public static final String TYPE_BOARD = "board";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_MORE_STORIES_USER = "moreStoriesUser";
    public static final String TYPE_TEXT_LINK = "textLink";

    public static final String LINK_TYPE_FEATURE = "feature";

    /**
     * Marker annotation with no members. It is kept only in source, so it has no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public String title;
    public String feedType;
    public String flipboardURL;
    public String imageURL;
    public String service;
    public String remoteid;
    public Image image;
    public boolean canAddToFlipboard = true;
    public String type;
    public String description;
    public String username;
    public String userID;
    public String linkType;
    public String sourceURL;
    @SerializedName("private")
    public boolean _private;
    public String subhead;
    public String referringText;
    public int[] referringTextLoc;
    public boolean isFollowingAuthor;
    public String verifiedType;
    public String shortSummary;
    public String topicTag;

    /**
     * Transient, so Java serialization and Gson's default exclusion rules skip these values.
     */
    public transient boolean bold;
    public transient int linkColor;

    /**
     * False whenever type is null, and for a null argument, since String.equals(null) is false.
     * Matching here is case-sensitive, unlike equals.
     */
    public boolean isType(String linkType) {
        return (type != null && type.equals(linkType));
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public String getImage() {
        if (imageURL != null) {
            return imageURL;
        } else if (image != null) {
            return image.getImage();
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof FeedSectionLink)) {
            return false;
        }
        FeedSectionLink that = (FeedSectionLink) other;

        // Links match only when this link has a non-null type and remoteid and both equal the
        // other's ignoring case. For example, "Magazine"/"abc" equals "MAGAZINE"/"ABC". A link
        // with a null type or remoteid equals only itself.
        return (this.type != null && this.remoteid != null &&
                this.type.equalsIgnoreCase(that.type) && this.remoteid.equalsIgnoreCase(that.remoteid));
    }

    @Override
    public int hashCode() {
        // Returns 0 when either key is null, which fits such links equaling only themselves.
        if (type == null || remoteid == null) {
            return 0;
        }
        return 31 * foldedHash(type) + foldedHash(remoteid);
    }

    /** Hash that agrees with equalsIgnoreCase. */
    private static int foldedHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Upper-casing and then lower-casing each char folds case the same way
            // equalsIgnoreCase compares. For example, "Ab" and "aB" both give 31 × 97 + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }
}
