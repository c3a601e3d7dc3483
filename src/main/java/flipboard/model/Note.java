package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

/**
 * Why an item or section is shown ("reason"): a text and the sections it refers to.
 */
public class Note extends JsonBean {
    public String text;
    public List<FeedSectionLink> sectionLinks;

    public String getText() {
        return text;
    }

    public List<FeedSectionLink> getSectionLinks() {
        // Returns the list itself, so changes to it show in this note.
        return sectionLinks;
    }
}
