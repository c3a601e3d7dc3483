/*
 * Bound service through which client apps register a Messenger and request section updates, with
 * replies sent back to each client's Messenger. Message 1 registers the client and its data Bundle
 * and resumes networking. Message 2 unregisters it and may pause networking. Message 3 refreshes
 * the feeds file and then, for every registered client, resolves the section, runs the update, and
 * replies. replyMessengers and replyBundles are shared by the handler, the timeout runnable, the
 * feeds file listener and the section observer. Late callbacks check that the client is still
 * registered before replying. Each reply is a message with what 3 holding responseKey, result and,
 * on failure, errorMessage.
 */
package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import flipboard.service.ConfigAccessor;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.Observer;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MessengerService extends Service {
    public static Log logger = Log.getLog("library server");

    /**
     * Holds the registered clients. Timeout and section-update callbacks reply only to clients
     * still in this list.
     */
    ArrayList<Messenger> replyMessengers = new ArrayList<Messenger>(1);
    /**
     * Holds each client's registration Bundle. finishUpdate reads it to build the API parameters
     * for the update.
     */
    Map<Messenger, Bundle> replyBundles = new android.support.v4.util.ArrayMap<Messenger, Bundle>();

    /**
     * The handler holds the service only weakly, so it does not keep the service alive; once the
     * service is gone, incoming messages are ignored.
     */
    final Messenger messenger = new Messenger(new IncomingHandler(new WeakReference<MessengerService>(this)));

    WatchedFile feedsWatchFile;

    /**
     * The constant names, such as "TIMEOUT", are what go out in the errorMessage field.
     */
    enum ErrorMessage {
        INVALID_ARGUMENTS,
        // If there is no network connection, we are not able to fetch the items from the library
        NO_NETWORK_CONNECTIVITY,
        // If the library could not retrieve items within a reasonable amount of time
        TIMEOUT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The feeds file fetch starts at bind time, so it may already be loaded when the first
        // update request arrives.
        feedsWatchFile = FlipboardManager.getInstance().getWatchedFile(LibraryFeedResolver.FEEDS_FILE);
        feedsWatchFile.fetch();
        return messenger.getBinder();
    }

    private static class IncomingHandler extends Handler {

        private final WeakReference<MessengerService> serviceRef;

        IncomingHandler(WeakReference<MessengerService> serviceRef) {
            this.serviceRef = serviceRef;
        }

        @Override
        public void handleMessage(Message msg) {
            final MessengerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {

                // Registering the same Messenger twice adds two list entries and replaces its
                // bundle; each unregister removes one list entry.
                case 1:
                    FlipboardManager.getInstance().getNetworkManager().resumeNetworking();
                    logger.debug("resuming network");
                    service.replyMessengers.add(msg.replyTo);
                    service.replyBundles.put(msg.replyTo, msg.getData());
                    break;
                case 2:
                    service.replyMessengers.remove(msg.replyTo);
                    service.replyBundles.remove(msg.replyTo);
                    // Networking pauses only when no clients remain and the app is not active in
                    // the foreground.
                    if (service.replyMessengers.isEmpty() && !(ActivityTracker.instance.isActive()))
                    {
                        FlipboardManager.getInstance().getNetworkManager().pauseNetworking();
                        logger.debug("pausing network");
                    }
                    break;
                case 3:
                    // The one request in msg is processed once per registered client. Each pass
                    // reads the same data but replies to a different Messenger.
                    for (int i = service.replyMessengers.size()-1; i >= 0; i--) {
                        final Bundle data = msg.getData();

                        logger.debug("update triggered: %s", data.getString("token")+ " " + data.getString("categoryId") + " " + data.getString("pageKey") + " " + data.getString("contentType")+" "+data.getString("country"));

                        // A bad contentType or locale here is answered with an error.
                        final FLFeedItemContentProvider.ContentType contentType;
                        final Locale locale;
                        try {
                            contentType = FLFeedItemContentProvider.ContentType.valueOf(data.getString("contentType"));
                            // A null or unknown contentType and a null language or country all
                            // throw a RuntimeException, which is answered with INVALID_ARGUMENTS.
                            locale = new Locale(data.getString("language"), data.getString("country"));
                        } catch (RuntimeException e) {
                            // This key uses the raw strings, so a request for category "news",
                            // country "US" and type "TEXT" is answered as "news_US_TEXT". That is
                            // the same shape as sectionKey, and unlike the lowercased resolver
                            // key.
                            reply(service, data.getString("categoryId") + "_" + data.getString("country") + "_" + data.getString("contentType"),
                                false, service.replyMessengers.get(i), ErrorMessage.INVALID_ARGUMENTS.toString());
                            continue;
                        }
                        final String categoryId = data.getString("categoryId");
                        final String sectionKey = categoryId + "_" + data.getString("country") + "_" + data.getString("contentType");
                        final Messenger replyMessenger = service.replyMessengers.get(i);

                        // The configured value is in seconds, so 30 becomes a 30000 ms delay. When
                        // it fires, only a client still registered gets the TIMEOUT reply.
                        final int timeoutSeconds = ConfigAccessor.getConfig().getFeedFetchLibraryTimeoutInterval();
                        FlipboardManager.getInstance().postDelayed(timeoutSeconds * 1000L, new Runnable() {
                            @Override
                            public void run() {
                                if (service.replyMessengers.contains(replyMessenger)) {
                                    logger.warn("Timeout of %d seconds has occured while fetching items for library, replying error", timeoutSeconds);
                                    reply(service, sectionKey, false, replyMessenger,
                                        ErrorMessage.TIMEOUT.toString());
                                }
                            }
                        });

                        // Data, error and maintenance all end in finishUpdate, so the lookup is
                        // still attempted after a failed refresh, using whatever the file then
                        // holds.
                        WatchedFile feedsFile = FlipboardManager.getInstance().addWatchedFile(LibraryFeedResolver.FEEDS_FILE, new WatchedFile.FileListener() {
                            @Override
                            public void onData(String path, byte[] data, boolean fromCache) {
                                logger.debug("feeds file ready");
                                finishUpdate();
                            }

                            @Override
                            public void onError(String path) {
                                logger.warn("feeds file failed: %s", path);
                                finishUpdate();
                            }

                            @Override
                            public void onMaintenance(String path) {
                               logger.warn("feeds file maintenance: %s", path);
                               finishUpdate();
                            }

                            private void finishUpdate() {
                                Log.MAIN.debug("doing the section update");
                                // The API parameters are sent only when the client registered a
                                // bundle; the token comes from this request rather than the
                                // registration.
                                Bundle b = service.replyBundles.get(replyMessenger);
                                Map<String, String> params = new android.support.v4.util.ArrayMap<String, String>();
                                if (b != null) {
                                    params.put("apic", b.getString("AppPackageName"));
                                    params.put("apiv", b.getString("LibraryVersion"));
                                    params.put("apit", data.getString("token"));
                                }

                                // Without a network, and also when no section id resolves, the
                                // client gets NO_NETWORK_CONNECTIVITY.
                                if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
                                    String sectionId = LibraryFeedResolver.getSectionId(categoryId, locale, contentType);
                                    if (sectionId != null) {
                                        updateSection(service, sectionId, sectionKey, data.getString("pageKey"), params, replyMessenger);
                                    } else {
                                        reply(service, sectionKey, false, replyMessenger, ErrorMessage.NO_NETWORK_CONNECTIVITY.toString());
                                    }
                                } else {
                                    reply(service, sectionKey, false, replyMessenger, ErrorMessage.NO_NETWORK_CONNECTIVITY.toString());
                                }
                                // The listener removes itself so that later changes to the file
                                // don't run the update again.
                                service.feedsWatchFile.removeListener(this);
                            }
                        });
                        // The listener is attached before the refresh and fetch are started, so
                        // their outcome reaches it.
                        feedsFile.requestRefresh();
                        feedsFile.fetch();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Finds the section in the user's list, or creates and adds it marked as a library
         * section. It then observes the section until the update ends and starts either a
         * next-page load or a full refresh.
         */
        void updateSection(final MessengerService service, final String sectionId, final String sectionKey, final String pageKey, Map<String, String> params, final Messenger replyMessenger) {
            if (sectionId == null) {
                Log.MAIN.warn("Invalid section id for: %s", sectionKey);
                reply(service, sectionKey, false, replyMessenger, ErrorMessage.INVALID_ARGUMENTS.toString());
                return;
            }

            Section section = FlipboardManager.getInstance().getUser().findSection(sectionId);
            if (section == null) {
                Log.MAIN.warn("Adding section to Flipboard: " + sectionKey);
                section = new Section(sectionId, null, null, null, null, false);
                section.setLibrarySection(true);
                FlipboardManager.getInstance().getUser().addSection(section);
            }

            // The observer removes itself on the first END_UPDATE, EXCEPTION or RELOGIN, so each
            // update produces at most one reply.
            section.addObserver(new Observer<Section, Section.Message, Object>() {
                @Override
                public void onChanged(final Section section, final Section.Message message, Object arg) {
                    if (message == Section.Message.END_UPDATE || message == Section.Message.EXCEPTION || message == Section.Message.RELOGIN) {
                        section.removeObserver(this);
                        // reply asserts it runs on the UI thread, so the answer is posted there.
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (service.replyMessengers.contains(replyMessenger)) {
                                    if (message == Section.Message.END_UPDATE) {
                                        // The section's table-of-contents entry is refreshed
                                        // before success is reported.
                                        section.refreshTocItem();
                                        reply(service, sectionKey, true, replyMessenger, null);
                                    } else if (message == Section.Message.EXCEPTION || message == Section.Message.RELOGIN) {
                                        // The error text is the Section.Message name, such as
                                        // "RELOGIN".
                                        reply(service, sectionKey, false, replyMessenger, message.toString());
                                    }
                                }
                            }
                        });
                    }
                }
            });

            // A page key asks for the page after that key; without one the whole section is
            // refreshed.
            boolean loadMore = pageKey != null;
            if (loadMore) {
                FeedUpdater.loadMore(section, pageKey, params);
            } else {
                FeedUpdater.refreshSection(section, false, -1, null, params);
            }
        }

        /**
         * Must run on the UI thread, which is asserted. replyTo carries the service Messenger so
         * the client can keep talking to it. If sending fails with RemoteException, it is only
         * logged and the client stays registered.
         */
        void reply(final MessengerService service, String responseKey, boolean success, final Messenger replyMessenger, String errorMessage) {
            ShareHelper.assertUiThread("MessengerService:reply");

            try {
                Message msg = Message.obtain(null, 3);
                msg.replyTo = service.messenger;

                Bundle bundle = new Bundle();
                bundle.putString("responseKey", responseKey);
                bundle.putBoolean("result", success);
                if (!success) {
                    bundle.putString("errorMessage", errorMessage);
                }
                msg.setData(bundle);
                replyMessenger.send(msg);
            } catch (RemoteException e) {
                logger.warn("Message not recieved");
                Log.MAIN.warnThrowable(e);
            }
        }
    }
}
