/*
 * Holds the Facebook implicit-share flag, maps its preference key to an alert title, and loads any
 * stored value when the class initializes.
 */
package flipboard.settings;

import flipboard.app.R;

import java.util.HashMap;
import java.util.Map;

public class Facebook extends Settings {

    public static boolean implicit_share_facebook;


    public static final Map<String, Integer> STRINGS = new HashMap<String, Integer>(1);

    static {
        STRINGS.put("facebook_implicit_share_facebook", R.string.facebook_open_graph_alert_title);
    }

    static {
        init(Facebook.class);
    }
}
