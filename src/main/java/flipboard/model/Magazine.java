/*
 * Models a magazine record with title, description, images, author, category, visibility and link
 * data. Besides the no-argument form, it can be built from a FeedSectionLink, which copies the
 * title, description, remote id and image, or as a dummy placeholder that sets the isDummyMagazine
 * flag. Callers read visibility through isMagazineVisible and get the remote id without its auth
 * prefix through getAuthStrippedRemoteId.
 */
package flipboard.model;

import flipboard.json.JsonBean;
import flipboard.service.MagazineVisibility;

import java.util.Map;

public class Magazine extends JsonBean {
    public static final int MAX_TITLE_CHARS = 140;
    public String magazineTarget;
    public String feedType;
    public String remoteid;
    public String service;
    public String magazineCategory;
    public String title;
    public String description;
    public String imageURL;
    public Author author;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public int defaultMagazineDrawableId;

    public MagazineVisibility magazineVisibility;

    public Image image;
    public Map link;

    public boolean isDummyMagazine;

    // Creates a placeholder magazine that is flagged as a dummy
    public Magazine(String customSortMode, MagazineVisibility magazineVisibility, int defaultMagazineDrawableId, Map link) {
        // The first argument is stored as the title; fields not passed in keep their defaults.
        this.title = customSortMode;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = defaultMagazineDrawableId;
        this.link = link;
        this.isDummyMagazine = true;
    }

    public Magazine() {
    }

    public Magazine(FeedSectionLink sectionLink) {
        this.title = sectionLink.title;
        this.description = sectionLink.description;
        this.remoteid = sectionLink.remoteid;
        this.image = sectionLink.image;
    }

    public boolean isMagazineVisible() {
        // A null visibility, or any value other than publicMagazine, counts as not visible.
        return magazineVisibility == MagazineVisibility.publicMagazine;
    }

    public String getAuthStrippedRemoteId() {
        String stripped = remoteid;
        // Example: "auth/abc" gives "abc"; a null id returns null, and an id without the prefix
        // comes back unchanged.
        if (stripped != null && stripped.startsWith("auth/")) {
            return stripped.substring("auth/".length());
        } else {
            return stripped;
        }
    }
}
