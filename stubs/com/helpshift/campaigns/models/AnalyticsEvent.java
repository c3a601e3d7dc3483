// Stand-in for the Helpshift SDK: an analytics event of a campaign.
package com.helpshift.campaigns.models;

public class AnalyticsEvent {
    public enum Type {
        OPENED,
        SEEN,
        DISMISSED
    }

    public final Type type;
    public final String campaignId;
    public final boolean sync;

    public AnalyticsEvent(Type type, String campaignId, boolean sync) {
        this.type = type;
        this.campaignId = campaignId;
        this.sync = sync;
    }
}
