// Stand-in for the Helpshift SDK: the kinds of analytics event of a campaign.
package com.helpshift.campaigns.models;

public class AnalyticsEvent {
    public enum Type {
        OPENED,
        SEEN,
        DISMISSED
    }
}
