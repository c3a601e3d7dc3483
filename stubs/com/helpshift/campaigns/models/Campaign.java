// Stand-in for the Helpshift SDK: an in-app campaign (a message to the user). The stand-in has
// no screen of its own, so show() shows nothing.
package com.helpshift.campaigns.models;

import android.app.Activity;

public class Campaign {
    private final String identifier;
    private final String userIdentifier;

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
    }
}
