/*
 * Carries optional rendering hints for a feed item: a header image, a subtitle and a preferred
 * layout style.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class FeedItemRenderHints extends JsonBean {
    /**
     * Known preferredLayoutStyle values. The field is a plain String, so other values are not
     * rejected.
     */
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";
    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";

    public Image headerImage;
    public String subtitle;
    public String preferredLayoutStyle;
}
