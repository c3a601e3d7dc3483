/*
 * Callbacks raised by campaign screens when a campaign is opened, dismissed, selected or removed,
 * the inbox opens, or a screen title changes.
 */
package com.helpshift.campaigns.delegates;

import com.helpshift.campaigns.models.CampaignItem;

public interface CampaignListener {

    void onCampaignOpened(CampaignItem item);

    void onInboxOpened(String source);

    void onCampaignDismissed(String campaignId);

    void onTitleChanged(String screenName);

    void onCampaignSelected(String campaignId);

    void onCampaignRemoved(String campaignId);
}
