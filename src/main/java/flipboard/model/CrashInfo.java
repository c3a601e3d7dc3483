/*
 * Collects context for crash reports: the last screen, section and item seen, a bounded queue of
 * recent commands and a bounded list of recent network URLs. Each new entry is also sent to
 * Crashlytics.log. getUserIdForCrash chooses the identifier reported for the current user.
 */
package flipboard.model;

import com.crashlytics.android.Crashlytics;

import flipboard.json.JsonBean;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends JsonBean {
    /**
     * Returns the screen name of the user's account for the service key used here when such an
     * account exists, otherwise the user's uid.
     */
    public static String getUserIdForCrash() {
        User user = FlipboardManager.getInstance().getUser();
        Account flipboardAccount = user.getAccountForService("flipboard");
        if (flipboardAccount != null) {
            return flipboardAccount.getScreenName();
        }
        return user.uid;
    }

    public String lastEnteredScreen;
    public String lastSectionId;
    public String lastItemSectionId;
    public String lastItemId;
    public String lastItemSourceUrl;

    public final Breadcrumbs breadcrumbs = new Breadcrumbs();

    /**
     * Keeps at most 20 recent commands. Each one is also passed to Crashlytics.log.
     */
    public static class Breadcrumbs extends JsonBean {
        private static final int MAX_CRUMBS_SIZE = 20;

        public final Queue<String> crumbs = new LinkedList<String>();

        public void add(String command) {
            // Evicts the oldest crumb before appending, so the twenty-first add drops the first
            // entry and the size stays 20.
            if (crumbs.size() >= MAX_CRUMBS_SIZE) {
                crumbs.poll();
            }
            crumbs.offer(command);
            Crashlytics.log(command);
        }
    }

    public final LinkedList<String> networkRequestUrls = new LinkedList<String>();

    private static final int MAX_URL_SIZE = 50;

    public void trackNetworkUrl(String url) {
        // Keep only the most recent request URLs
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= MAX_URL_SIZE) {
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);
            Crashlytics.log(url);
        }
    }
}
