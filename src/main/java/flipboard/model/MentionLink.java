/*
 * Marks a user mention with an id and the textLoc int array as given; type defaults to "user".
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class MentionLink extends JsonBean {
    public MentionLink(String id, int[] textLoc) {
        this.id = id;
        this.textLoc = textLoc;
    }

    public String type = "user";
    public String id;
    public int[] textLoc;
}
