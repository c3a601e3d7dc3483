// Stand-in for the Helpshift SDK: an in-app campaign (a message to the user). The stand-in has
// no screen of its own: show() records the style and activity it was shown with.
package com.helpshift.campaigns.models;

import android.app.Activity;

public class Campaign {
    private final String identifier;
    private final String userIdentifier;
    private int shownStyle = -1;
    private Activity shownIn;

    public Campaign(String identifier, String userIdentifier) {
        this.identifier = identifier;
        this.userIdentifier = userIdentifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void show(int campaignStyle, Activity activity) {
        shownStyle = campaignStyle;
        shownIn = activity;
    }

    /** The style of the last show(), -1 before any. */
    public int getShownStyle() {
        return shownStyle;
    }

    public Activity getShownIn() {
        return shownIn;
    }
}
