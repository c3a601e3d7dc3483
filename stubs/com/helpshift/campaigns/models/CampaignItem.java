// Stand-in for the Helpshift SDK: a campaign as the inbox lists it.
package com.helpshift.campaigns.models;

public class CampaignItem {
    private final String identifier;
    private final String title;

    public CampaignItem(String identifier, String title) {
        this.identifier = identifier;
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }
}
