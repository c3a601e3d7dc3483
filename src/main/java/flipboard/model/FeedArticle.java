/*
 * Holds an article's URL, template path and partner id, with no behavior.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class FeedArticle extends JsonBean {
    public String url;
    public String templatePath;
    public String partnerID;
}
