/*
 * Holds a section entry's title, feed ids, image names and a preselected flag, with no behavior.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class FirstRunSection extends JsonBean {
    public String title;
    public String feedType;
    public String remoteid;
    public String imageURL;
    public String maskImageName;
    public String selectedImageName;
    public boolean preselected;
}
