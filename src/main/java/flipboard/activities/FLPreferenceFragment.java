package flipboard.activities;

import flipboard.model.SectionPageTemplate;

/**
 * The base of the settings screens, with the defaults of the settings that the core reads before
 * any settings screen exists, and the page template that the tools settings force.
 */
public class FLPreferenceFragment extends PreferenceLifecycleFragment {
    /** The "pref_app_mode" default: "2" picks phone or tablet layout by the screen. */
    public static final String APP_MODE_DEFAULT = "2";
    /** The "app_version_value" default: no version override. */
    public static final String APP_VERSION_DEFAULT = "0";
    /** A template every section page is built with, when set in the tools settings. */
    public static SectionPageTemplate forcedTemplate;
}
