/*
 * Holds the content guide's editions and its folders of sections.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

public class ConfigContentGuide extends JsonBean {
    public List<ConfigEdition> editions;
    public List<ConfigFolder> sections;
}
