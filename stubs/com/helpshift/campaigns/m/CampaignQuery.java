// Stand-in for the Helpshift SDK: looks campaigns up in the store by id and user.
package com.helpshift.campaigns.m;

import com.helpshift.campaigns.models.Campaign;

public class CampaignQuery {
    private final CampaignStore store;

    public CampaignQuery(CampaignStore store) {
        this.store = store;
    }

    public Campaign findCampaign(String campaignId, String userIdentifier) {
        Campaign campaign = store.getCampaign(campaignId);
        if (campaign == null) {
            return null;
        }
        String owner = campaign.getUserIdentifier();
        return owner == null || owner.equals(userIdentifier) ? campaign : null;
    }
}
