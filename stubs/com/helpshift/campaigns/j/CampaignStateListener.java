// Stand-in for the Helpshift SDK: told when one followed campaign changes.
package com.helpshift.campaigns.j;

public interface CampaignStateListener {
    void onCampaignAdded();

    void onCampaignUpdated();

    void onCampaignRemoved();
}
