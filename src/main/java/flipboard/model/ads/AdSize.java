package flipboard.model.ads;

import flipboard.json.JsonBean;

/**
 * The size (in dp) of an mraid ad.
 */
public class AdSize extends JsonBean {
    /**
     * Both values are in dp and must be converted to pixels before sizing a view.
     */
    public int width;
    public int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
