/*
 * Tracks one campaign by id for callers: it keeps the campaign last read from the CampaignStore
 * and passes the store's add, update and remove events for that id on to its own
 * CampaignStateListeners. Store events only arrive between register() and unregister(). Each
 * relayed event first re-reads the campaign from the store, so getCampaign() already holds the new
 * state when the listeners are called.
 */
package com.helpshift.campaigns.g;

import android.app.Activity;

import com.helpshift.campaigns.c.CampaignSdk;
import com.helpshift.campaigns.j.CampaignManagerListener;
import com.helpshift.campaigns.j.CampaignStateListener;
import com.helpshift.campaigns.m.CampaignQuery;
import com.helpshift.campaigns.m.CampaignStore;
import com.helpshift.campaigns.models.AnalyticsEvent;
import com.helpshift.campaigns.models.Campaign;

import java.util.ArrayList;
import java.util.List;

public class CampaignHandle implements CampaignManagerListener {
    private String campaignId;
    private CampaignStore manager;
    private Campaign campaign;

    private List<CampaignStateListener> listeners;

    private CampaignHandle(String id, CampaignStore manager) {
        this.manager = manager;
        campaignId = id;
        campaign = manager.getCampaign(id);
        listeners = new ArrayList<>();
    }

    //region public methods

    public static CampaignHandle create(String id, CampaignStore manager, CampaignQuery query) {
        // Returns null only when neither the store nor the query for the active user's identifier
        // knows the id. If only the query finds it, a handle is still built, but its cached
        // campaign starts as null because the constructor reads the store alone.
        if (manager.getCampaign(id) == null
                && query.findCampaign(id, CampaignSdk.getInstance().userManager.getActiveUser().identifier) == null) {
            return null;
        }
        return new CampaignHandle(id, manager);
    }

    /**
     * Adds this handle to the store's listeners; unregister() must be called later to take it off
     * again.
     */
    public void register() {
        manager.addListener(this);
    }

    public void unregister() {
        manager.removeListener(this);
    }

    public void dismiss() {
        // The store dismisses the campaign before a DISMISSED analytics event is recorded for the
        // same id.
        manager.dismissCampaign(campaignId);
        CampaignSdk.getInstance().analyticsEventController.recordEvent(AnalyticsEvent.Type.DISMISSED, campaignId, false);
    }

    public void showInActivity(int campaignStyle, Activity baseActivity) {
        // Looks the campaign up again if the last lookup found no entry; does nothing if the
        // store still has none.
        if (campaign == null) {
            campaign = manager.getCampaign(campaignId);
        }
        if (campaign != null) {
            campaign.show(campaignStyle, baseActivity);
        }
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void addListener(CampaignStateListener stateListener) {
        listeners.add(stateListener);
    }

    public void removeListener(CampaignStateListener stateListener) {
        listeners.remove(stateListener);
    }
    //endregion

    //region internal methods
    @Override
    public void onCampaignAdded(Campaign camp) {
        // Events for other campaigns are ignored.
        if (camp.getIdentifier().equals(campaignId)) {
            campaign = manager.getCampaign(campaignId);
            for (CampaignStateListener listener : listeners) {
                listener.onCampaignAdded();
            }
        }
    }

    @Override
    public void onCampaignUpdated(String id) {
        if (id.equals(campaignId)) {
            campaign = manager.getCampaign(campaignId);
            for (CampaignStateListener listener : listeners) {
                listener.onCampaignUpdated();
            }
        }
    }

    @Override
    public void onCampaignRemoved(String id) {
        if (id.equals(campaignId)) {
            // After a removal this re-read may return null, and listeners then find getCampaign()
            // empty.
            campaign = manager.getCampaign(campaignId);
            for (CampaignStateListener listener : listeners) {
                listener.onCampaignRemoved();
            }
        }
    }
    //endregion

    @Override
    public void onCampaignSeen(String id) {

    }

    /**
     * Icon and cover loads, like seen events, cause no re-read and are not relayed to listeners.
     */
    @Override
    public void onIconLoaded(String id) {

    }

    @Override
    public void onCoverLoaded(String id) {

    }
}
