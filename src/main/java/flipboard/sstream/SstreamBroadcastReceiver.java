/*
 * Brings the app's current user in line with identity data received in a broadcast, which carries
 * either an oauth_token or a uid and tuuid pair. onReceive reads the extras and lower-cases any
 * requested category names. With a token it first exchanges the token through Flap.convertToken,
 * asynchronously; with a pair it goes straight to syncUserState. syncUserState either adds a
 * service section for a matching signed-in user, rebroadcasts the app's own identity when the ids
 * differ, or installs the received uid and starts a server sync, then seeds first-launch sections
 * from the categories.
 */
package flipboard.sstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.Observer;
import flipboard.toolbox.Util;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SstreamBroadcastReceiver extends BroadcastReceiver {
    private static final Log log = Log.getLog("sstream");

    /**
     * Written by each onReceive and read by syncUserState, which may run later from the
     * convertToken callback; a null value there means the uid/tuuid path was taken.
     */
    private String oauthToken = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String uid = intent.getStringExtra("uid");
        final String tuuid = intent.getStringExtra("tuuid");
        final String serviceName = intent.getStringExtra("logged_in_to_service");
        oauthToken = intent.getStringExtra("oauth_token");
        // Stays empty unless sync_categories is true, in which case syncUserState skips
        // first-launch seeding entirely. Names are lower-cased so they can be compared with the
        // lower-cased section titles in applyFirstLaunchSections.
        final List<String> categories = new ArrayList<>();
        if (intent.getBooleanExtra("sync_categories", false)) {
            List<String> newsStreams = intent.getStringArrayListExtra("news_stream_categories");
            if (newsStreams != null) {
                for (String stream : newsStreams) {
                    categories.add(stream.toLowerCase(Locale.US));
                }
            }
        }

        // The tuuid and token go through Log.maskSecret before they reach the debug log.
        String maskedTuuid = Log.maskSecret(6, tuuid);
        String maskedToken = Log.maskSecret(6, oauthToken);
        Log.log(Log.Level.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s", uid, maskedTuuid,
                serviceName, maskedToken);
        final User user = FlipboardManager.getInstance().getUser();
        // A token takes precedence: the uid and tuuid extras are then ignored, and the ids come
        // from the convertToken response instead.
        if (oauthToken != null) {
            Log.log(Log.Level.DEBUG, "Converting token to userid, session id tuple ...");
            FlipboardManager.getInstance().getFlap().convertToken(user, oauthToken, new Flap.Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> stringMap) {
                    Log.MAIN.info("ConvertToken success %s", stringMap);
                    // Missing keys yield null. A null userid sends a signed-in user down the
                    // mismatch branch of syncUserState, and for a user without a uid it skips
                    // installing one.
                    String userid = Util.getString(stringMap, "userid", null);
                    String udid = Util.getString(stringMap, "udid", null);
                    String tuuid = Util.getString(stringMap, "tuuid", null);
                    Log.log(Log.Level.DEBUG, "ConvertToken success. Userid is %s", userid);
                    syncUserState(user, userid, udid, tuuid, serviceName, categories);
                }

                @Override
                public void onError(String errorMessage) {
                    // A failed conversion is only logged, so no user state or sections change.
                    Log.MAIN.error("ConvertToken failure %s", errorMessage);
                    Log.log(Log.Level.ERROR, "ConvertToken failure %s", errorMessage);
                }
            });
        } else if (uid != null && tuuid != null) {
            Log.log(Log.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...");
            // The broadcast carries no udid on this path, so the app's own udid is passed through.
            syncUserState(user, uid, FlipboardManager.getInstance().getUdid(), tuuid, serviceName, categories);
        } else {
            Log.log(Log.Level.ERROR, "no user info found to sync user state");
        }
    }

    /**
     * Decides, from whether the app already has a uid, between adding a service section,
     * rebroadcasting the app's identity, or adopting the received ids and seeding sections.
     */
    private void syncUserState(final User user, String userid, String udid, String tuuid, String serviceName, List<String> categories) {
        if (user.hasUid()) {
            // A null userid counts as a mismatch, so it triggers the rebroadcast rather than a
            // service section.
            if (userid != null && user.uid.equals(userid)) {
                addServiceSection(user, serviceName);
                Log.log(Log.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName);
            } else {
                String maskedUid = Log.maskSecret(3, userid);
                Log.log(Log.Level.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire" +
                        " SStream intent to sync app userid %s", maskedUid, user.uid, user.uid);
                // Sends the app's own uid and tuuid back out so the other side can adopt them. The
                // return that follows means the categories are never applied for a user who
                // already has a uid.
                ShareHelper.broadcastUserSync(user, FlipboardManager.getInstance().getTuuid(), null, false);
            }
            return;
        }
        Log.log(Log.Level.DEBUG, "App does not have userid yet. Setting it up ...");
        // First-launch state is cleared only on the uid/tuuid path, not after a token conversion.
        if (oauthToken == null) {
            FlipboardManager.getInstance().clearFirstLaunch();
        }
        // Rejects "0" and negative numbers. A non-numeric id such as "abc" throws
        // NumberFormatException, which is printed, and execution still continues to category
        // seeding.
        if (userid != null && !userid.equals("0")) {
            try {
                Long uidLong = Long.parseLong(userid);
                if (uidLong >= 0) {
                    FlipboardManager.getInstance().setUser(user);
                    // tuuid and udid are persisted to the "uid-prefs" preferences before being set
                    // on the manager and before the uid is set on the user.
                    FlipboardManager.getInstance().getAppContext().getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).edit().putString("tuuid", tuuid).putString("udid", udid).apply();
                    FlipboardManager.getInstance().setTuuidFrom("Sstream", tuuid);
                    FlipboardManager.getInstance().setUdidFrom("Sstream", udid);
                    user.setUid(userid);
                    // The service section is added only once the down sync reports SYNC_SUCCEEDED;
                    // every other message is ignored.
                    user.syncFromServer(new Observer<User, User.Message, Object>() {
                        @Override
                        public void onChanged(User changedUser, User.Message message, Object arg) {
                            if (message == User.Message.SYNC_SUCCEEDED) {
                                Log.log(Log.Level.DEBUG, "App down sync succeeded");
                                addServiceSection(user, serviceName);
                            }
                        }
                    });
                    log.info("SstreamBroadcastReceiver: Down sync");
                } else {
                    log.info("UID from sstream was invalid: %s", userid);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Seeding runs even when the received userid was rejected, as long as categories were
        // requested.
        if (categories != null && categories.size() > 0) {
            ConfigFirstLaunch config = TermsOfUse.INSTANCE.loadFirstLaunchConfig();
            int index = 0;
            if (config != null) {
                if (!categories.isEmpty()) {
                    index = applyFirstLaunchSections(user, config, categories);
                    // With three or more matched sections the default first-run sections are
                    // skipped. Otherwise the match count is passed as the starting index, so two
                    // matches give addFirstRunSections(config, 2, ...).
                    if(index >= 3) {
                        return;
                    }
                }
                user.addFirstRunSections(config, index, "sstream_default");
            }
        }
    }

    /**
     * Adds every offered first-run section whose lower-cased title appears in categories, marking
     * each one as empty-state, and returns how many were added.
     */
    private int applyFirstLaunchSections(User user, ConfigFirstLaunch config, List<String> categories) {
        int sections = 0;
        for (FirstRunSection section : config.SectionsToChooseFrom) {
            String title = section.title.toLowerCase();
            if (categories.contains(title)) {
                Section s = new Section(section, section.title);
                user.addSection(s, true, true, "sstream_default", null);
                s.setEmptyState(true);
                sections++;
            }
        }
        return sections;
    }

    /**
     * Does nothing for a null service name. It fetches user info first so that
     * getAccountForService can find the account, then replaces the section for that service; fetch
     * errors are silently dropped.
     */
    private void addServiceSection(final User user, final String serviceName) {
        if (serviceName != null) {
            user.fetchUserInfo(new Flap.Callback() {
                @Override
                public void onSuccess(Object o) {
                    Account account = user.getAccountForService(serviceName);
                    if (account != null) {
                        Section section = new Section(account.getUserService());
                        section.setEmptyState(true);
                        user.replaceSection(section, "sstream_default");
                    }
                }

                @Override
                public void onError(String errorMessage) {
                }
            });
        }
    }
}
