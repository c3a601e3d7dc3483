/*
 * Holds an author's user id, username, display name and image.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class Author extends JsonBean {
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
}
