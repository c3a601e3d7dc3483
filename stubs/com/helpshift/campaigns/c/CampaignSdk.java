// Stand-in for the Helpshift SDK: the campaigns module, with its user manager and its
// analytics; there is no Helpshift server, so the events it is given go nowhere.
package com.helpshift.campaigns.c;

import com.helpshift.campaigns.models.AnalyticsEvent;

public final class CampaignSdk {
    private static final CampaignSdk INSTANCE = new CampaignSdk();

    public final UserManager userManager = new UserManager();
    public final AnalyticsEventController analyticsEventController = new AnalyticsEventController();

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
        public void recordEvent(AnalyticsEvent.Type type, String campaignId, boolean sync) {
        }
    }
}
