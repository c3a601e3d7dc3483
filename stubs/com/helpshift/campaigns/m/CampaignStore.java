// Stand-in for the Helpshift SDK: the campaigns the device holds, in memory, with the listeners
// told of their changes. It starts empty; a test or a run adds campaigns with addCampaign.
package com.helpshift.campaigns.m;

import com.helpshift.campaigns.j.CampaignManagerListener;
import com.helpshift.campaigns.models.Campaign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CampaignStore {
    private final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    private final List<CampaignManagerListener> listeners = new ArrayList<>();

    public synchronized Campaign getCampaign(String campaignId) {
        return campaigns.get(campaignId);
    }

    public synchronized void addListener(CampaignManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(CampaignManagerListener listener) {
        listeners.remove(listener);
    }

    public void addCampaign(Campaign campaign) {
        boolean updated;
        synchronized (this) {
            updated = campaigns.put(campaign.getIdentifier(), campaign) != null;
        }
        for (CampaignManagerListener listener : listenersCopy()) {
            if (updated) {
                listener.onCampaignUpdated(campaign.getIdentifier());
            } else {
                listener.onCampaignAdded(campaign);
            }
        }
    }

    public void dismissCampaign(String campaignId) {
        boolean removed;
        synchronized (this) {
            removed = campaigns.remove(campaignId) != null;
        }
        if (removed) {
            for (CampaignManagerListener listener : listenersCopy()) {
                listener.onCampaignRemoved(campaignId);
            }
        }
    }

    public synchronized List<Campaign> getCampaigns() {
        return new ArrayList<>(campaigns.values());
    }

    private synchronized List<CampaignManagerListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }
}
