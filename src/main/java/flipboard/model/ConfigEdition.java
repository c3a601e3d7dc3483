/*
 * Describes one edition: display name, language, locale and whether it is current.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class ConfigEdition extends JsonBean {
    public String displayName;
    public boolean currentEdition;
    public String language;
    public String locale;
}
