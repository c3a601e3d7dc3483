// Stand-in for the Helpshift SDK: the campaigns module, with its user manager and its
// analytics, which keeps the recorded events in memory, readable through getEvents().
package com.helpshift.campaigns.c;

import com.helpshift.campaigns.m.CampaignQuery;
import com.helpshift.campaigns.m.CampaignStore;
import com.helpshift.campaigns.models.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public final class CampaignSdk {
    private static final CampaignSdk INSTANCE = new CampaignSdk();

    public final UserManager userManager = new UserManager();
    public final AnalyticsEventController analyticsEventController = new AnalyticsEventController();
    public final CampaignStore campaignStore = new CampaignStore();
    public final CampaignQuery campaignQuery = new CampaignQuery(campaignStore);

    private CampaignSdk() {
    }

    public static CampaignSdk getInstance() {
        return INSTANCE;
    }

    public static final class User {
        public final String identifier;

        public User(String identifier) {
            this.identifier = identifier;
        }
    }

    public static final class UserManager {
        private User activeUser = new User(null);

        public synchronized User getActiveUser() {
            return activeUser;
        }

        public synchronized void login(String identifier) {
            activeUser = new User(identifier);
        }
    }

    public static final class AnalyticsEventController {
        private final List<AnalyticsEvent> events = new ArrayList<>();

        public synchronized void recordEvent(AnalyticsEvent.Type type, String campaignId, boolean sync) {
            events.add(new AnalyticsEvent(type, campaignId, sync));
        }

        public synchronized List<AnalyticsEvent> getEvents() {
            return new ArrayList<>(events);
        }
    }
}
