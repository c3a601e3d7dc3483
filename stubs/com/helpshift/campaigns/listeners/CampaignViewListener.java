// Stand-in for the Helpshift SDK: told when the user selects a campaign in the inbox or one is
// removed.
package com.helpshift.campaigns.listeners;

public interface CampaignViewListener {
    void onCampaignSelected(String campaignId);

    void onCampaignRemoved(String campaignId);
}
