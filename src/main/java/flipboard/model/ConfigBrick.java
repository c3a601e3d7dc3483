/*
 * Describes a brick tile from config: image URLs at three sizes plus a deprecated one, layout
 * size, display flags and the section it opens.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class ConfigBrick extends JsonBean {
    public String largeURL;

    @Deprecated
    public String imageURL;

    public String mediumURL;

    public String smallURL;

    public int width;
    public int height;
    public boolean showTitle;
    public boolean showAddButton;
    public int perRow;
    public boolean showAuthor;

    public ConfigSection section;

    /**
     * Both brick shape checks return false in this class.
     */
    public boolean isTripleBrick() {
        return false;
    }

    public boolean isDualBrick() {
        return false;
    }

    /**
     * Prefers large, then medium, then small, then the deprecated imageURL; null if none is set.
     */
    public String getImageURL() {
        if (largeURL != null) {
            return largeURL;
        } else if (mediumURL != null) {
            return mediumURL;
        } else if (smallURL != null) {
            return smallURL;
        } else {
            return imageURL;
        }
    }
}
