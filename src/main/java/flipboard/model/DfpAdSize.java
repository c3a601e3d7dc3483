package flipboard.model;

import flipboard.json.JsonBean;

/**
 * One ad size (in dp) that an ad slot accepts.
 */
public class DfpAdSize extends JsonBean {
    /**
     * Both are dp and stay 0 when the size omits them.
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
