// Stand-in for the Helpshift SDK: told when campaigns in the store change.
package com.helpshift.campaigns.j;

import com.helpshift.campaigns.models.Campaign;

public interface CampaignManagerListener {
    void onCampaignAdded(Campaign campaign);

    void onCampaignUpdated(String campaignId);

    void onCampaignRemoved(String campaignId);

    void onCampaignSeen(String campaignId);

    void onIconLoaded(String campaignId);

    void onCoverLoaded(String campaignId);
}
