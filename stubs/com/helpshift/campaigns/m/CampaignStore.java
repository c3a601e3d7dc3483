// Stand-in for the Helpshift SDK: the campaigns the device holds, in memory, with the listeners
// told of their changes. Campaigns come from the Helpshift server; with none here it stays empty.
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

    private synchronized List<CampaignManagerListener> listenersCopy() {
        return new ArrayList<>(listeners);
    }
}
