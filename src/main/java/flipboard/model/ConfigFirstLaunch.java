/*
 * Lists the sections offered and preselected on first launch, including the topic picker's
 * defaults.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

public class ConfigFirstLaunch extends JsonBean {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
