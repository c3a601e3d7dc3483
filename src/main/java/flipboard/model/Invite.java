/*
 * Holds an invitation's title, magazine target, author image and name, and token, with no
 * behavior.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class Invite extends JsonBean {
    public String title;
    public String magazineTarget;
    public Image authorImage;
    public String authorDisplayName;
    public String inviteToken;
}
