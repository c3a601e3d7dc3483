package flipboard.model;

import flipboard.json.JsonBean;

/**
 * A section that a new user follows by default, as listed per locale.
 */
public class DefaultSectionInfo extends JsonBean {
    /**
     * Each field stays null when the entry omits it.
     */
    public String remoteid;
    public String title;
    public String imageURL;
}
