/*
 * Turns incoming push messages into system notifications, dropping bad ones with a logged reason
 * and folding messages of the same kind under one notification ID. show filters each message, then
 * postNotification picks an ID, builds a plain, image or inbox notification, attaches a clear
 * broadcast and writes the grouped message list back under "notification_<id>". That list lives in
 * a file-backed cache shared by every method here, so a later message of the same kind can be
 * added to it. cancel and cancelAll2 empty that cache along with the displayed notifications, so
 * the next message starts a fresh group.
 */
package flipboard.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import flipboard.abtest.ExperimentManager;
import flipboard.json.JsonFileStore;
import flipboard.json.TypeReference;
import flipboard.model.NotificationMessage;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.cache.FileObjectCache;
import flipboard.toolbox.cache.ObjectCache;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
    /**
     * Created on first use by getCache; code that may run before that should call getCache rather
     * than read this field.
     */
    private static ObjectCache cache;

    /**
     * Removing the stored list first means the next message for this ID starts a new group of one
     * instead of rejoining the dismissed ones.
     */
    public static void cancel(Context context, int notificationID) {
        getCache().remove(notificationKey(notificationID));
        FlipboardNotification.cancel2(context, notificationID);
    }

    /**
     * For example, ID 101 gives the key "notification_101".
     */
    private static String notificationKey(int notificationID) {
        return "notification_" + notificationID;
    }

    /**
     * clear() also drops "magazine_id_list", so magazine IDs are handed out again from 101
     * afterwards.
     */
    public static void cancelAll2(Context context) {
        getCache().clear();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Stores objects as JSON files in the app's cache directory; the directory comes from the app
     * context, so the context passed by callers is not used here.
     */
    private static ObjectCache getCache() {
        if (cache == null) {
            File cacheDir = FlipboardManager.getInstance().getAppContext().getCacheDir();
            cache = new FileObjectCache(cacheDir, new JsonFileStore());
        }
        return cache;
    }


    /**
     * Logs "received" for every message, then runs the drop checks in order, and each drop is
     * logged with its reason before returning.
     */
    public static void show(Context context, NotificationMessage message) {
        logReceived(message.actionURL, message.usage_event_type);

        final NotificationMessage.Group group = message.group;
        // A muted actor hides the message even when every other check would pass.
        if (group.actor != null && group.actor.isMuted()) {
            logDropped("muted", message.actionURL, message.usage_event_type);
            return;
        }

        // Known types need an actor because the grouping code reads group.actor.image and
        // group.actor.name.
        if (message.isOfKnownType() && group.actor == null) {
            logDropped("missing actor", message.actionURL, message.usage_event_type);
            return;
        }

        // postNotification reads group.magazine.magazineId for this type, so a message without a
        // magazine cannot be placed.
        if ("addedPost".equals(group.type) && group.magazine == null) {
            logDropped("missing magazine", message.actionURL, message.usage_event_type);
            return;
        }

        User user = FlipboardManager.getInstance().getUser();
        // An ignoreUid of "true", in any letter case, lets the message through without matching
        // the current user.
        boolean showEvenIfNotMyPush = message.ignoreUid != null && message.ignoreUid.equalsIgnoreCase("true");
        // The content text must be non-empty, and the message must either bypass the uid check or
        // carry the logged-in user's uid.
        if (!TextUtils.isEmpty(message.getContentText(context)) && (showEvenIfNotMyPush || message.uid != null && message.uid.equals(user.uid))) {
            postNotification(context, message);
        } else {
            // When both checks fail, "no message" is reported rather than "bad uid".
            logDropped(TextUtils.isEmpty(message.getContentText(context)) ? "no message" : "bad uid", message.actionURL, message.usage_event_type);
            Log.MAIN.warn("unable to display notification: (uid=%s): %s [%s]", message.uid, message, message.actionURL);
        }
    }

    /**
     * Assumes show's checks have passed; for example, a known type is assumed to have an actor.
     */
    private static void postNotification(Context context, NotificationMessage message) {

        // The experiment cell is recorded only when both IDs are present.
        if (message.flab_experiment_id != null && message.flab_cell_id != null) {
            ExperimentManager.addClientExperiment(message.flab_experiment_id, message.flab_cell_id);
        }

        // Carries the receipt time, URL and type along with the notification for usage logging.
        Bundle bundle = new Bundle();
        bundle.putLong("timeReceived", System.currentTimeMillis());
        if (message.actionURL != null)
            bundle.putString(UsageEvent.CommonEventData.url.toString(), message.actionURL);
        if (!TextUtils.isEmpty(message.usage_event_type)) {
            bundle.putString(UsageEvent.CommonEventData.type.toString(), message.usage_event_type);
        }

        // 6 is the shared ID for unknown types, and it is also kept for an addedPost whose
        // magazineId is null; known types are mapped below.
        int notificationID = 6;
        if (message.isOfKnownType()) {
            // Known types share one notification per type, or one per magazine for added posts
            final String type = message.group.type;
            switch (type) {
                case "followedYou":
                    notificationID = 1;
                    break;
                case "sharedWithYou":
                    notificationID = 2;
                    break;
                case "addedPost":
                    String magazineID = message.group.magazine.magazineId;
                    if (magazineID != null) {
                        // The label lets a found magazine skip both the append and the cache write
                        // that follow the loop.
                        properlyFindNotificationID: {
                            TypeReference typeRef = new TypeReference<ArrayList<String>>() {};
                            // We'll keep a list of active magazines, and assign their IDs from 101 up by their place in it.
                            ArrayList<String> magazineIDs = getCache().get("magazine_id_list", typeRef.getType());
                            if (magazineIDs == null) {
                                magazineIDs = new ArrayList<>();
                            }
                            // Example: with a stored list ["a","b"], magazine "b" is at index 1
                            // and gets 102; a new "c" is appended, the size becomes 3 and it gets
                            // 101 + 3 - 1 = 103. The list only grows until the cache is cleared.
                            int magazineIndex = 0;
                            for (; magazineIndex < magazineIDs.size(); ++magazineIndex) {
                                if (magazineIDs.get(magazineIndex).equals(magazineID)) {
                                    // FOUND IT
                                    notificationID = 101 + magazineIndex;
                                    break properlyFindNotificationID;
                                }
                            }
                            magazineIDs.add(magazineID);
                            notificationID = 101 + magazineIDs.size() - 1;
                            getCache().put("magazine_id_list", magazineIDs);
                        }
                    }
                    break;
                default:
                    // Every other known type shares ID 0.
                    notificationID = 0;
                    break;
            }
        }

        // Messages already shown under this ID, or an empty list when none were stored.
        TypeReference typeRef = new TypeReference<ArrayList<NotificationMessage>>() {};
        List<NotificationMessage> messages = getCache().get(notificationKey(notificationID), typeRef.getType());
        if (messages == null) {
            messages = new ArrayList<>();
        }
        FlipboardNotification notification;
        String channelId = "general_flipboard";
        // A message with an action URL gets its own ID from defaultId++ and is never grouped. It
        // is also not appended to messages, so the stored list for notificationID is written back
        // unchanged.
        if (!TextUtils.isEmpty(message.actionURL)) {
            // A large image gives a ScheduledNotification; otherwise an ImageNotification is built
            // with the small image.
            if (message.largeImage != null) {
                notification = new ScheduledNotification(FlipboardNotification.defaultId++, message.getContentTitle(context), message.getContentText(context), message.actionURL, message.largeImage, message.dateSent, bundle);
            } else {
                notification = new ImageNotification(FlipboardNotification.defaultId++, message.getContentTitle(context), message.getContentText(context), message.actionURL, message.smallImage, message.dateSent, bundle);
            }
            // Only a positive expireAt wraps the notification in a DelayedNotification.
            if (message.expireAt > 0) {
                notification = new DelayedNotification(notification, message.expireAt);
            }
            // On Android O and later this logs the title to Firebase, and a remote-config flag can
            // move the notification from the general channel to "breaking_news".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, message.title);
                FirebaseAnalytics firebaseAnalytics = FlipboardManager.getInstance().getFirebaseAnalytics();
                firebaseAnalytics.logEvent("breaking_news_notification", params);

                if (FirebaseRemoteConfig.getInstance().getBoolean("show_in_breaking_news_channel")) {
                    channelId = "breaking_news";
                }
            }
        } else if (message.isOfKnownType()) {
            // A known type without a URL is appended to its group. The first message shows the
            // actor's image as the large icon, while a group of two or more has no icon, logs
            // display_group and sets the bundle type to the group type.
            messages.add(message);
            String largeIconURL = null;
            if (messages.size() == 1) {
                largeIconURL = message.group.actor.image;
            } else {
                bundle.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                logDisplayGroup(messages.size(), message.group.type);
            }
            // number_items is the group size, including this message.
            bundle.putInt(UsageEvent.CommonEventData.number_items.toString(), messages.size());
            String title = buildContentText(context, notificationID, messages);
            String[] inboxText = buildContentTexts(context, messages);
            notification = new InboxNotification(notificationID, message.actionURL, largeIconURL, title, inboxText, bundle);

        } else {
            // An unknown type without a URL is shown on its own while it is the only message, and
            // becomes an inbox notification from the second message onward.
            messages.add(message);
            bundle.putInt(UsageEvent.CommonEventData.number_items.toString(), messages.size());
            if (messages.size() == 1) {
                if (message.largeImage != null) {
                    notification = new ScheduledNotification(notificationID, message.getContentTitle(context), buildContentText(context, notificationID, messages), message.actionURL, message.largeImage, message.dateSent, bundle);
                } else {
                    notification = new ImageNotification(notificationID, message.getContentTitle(context), buildContentText(context, notificationID, messages), message.actionURL, message.smallImage, message.dateSent, bundle);
                }
            } else {
                String[] inboxText = buildContentTexts(context, messages);
                notification = new InboxNotification(notificationID, message.actionURL, buildContentText(context, notificationID, messages), inboxText, bundle);
                bundle.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                logDisplayGroup(messages.size(), message.group.type);
            }
        }
        // The broadcast carries the ID of the exact notification being dismissed, whether it was
        // grouped or given its own ID.
        Intent clearIntent = new Intent(context, ClearNotificationReceiver.class);
        clearIntent.putExtra("extra_clear_id", notification.getId());

        // The notification ID is the request code, so FLAG_CANCEL_CURRENT replaces only the
        // delete intent of the same ID and each notification keeps its own clear broadcast.
        PendingIntent clearPendingIntent = PendingIntent.getBroadcast(context, notification.getId(), clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setDeleteIntent(clearPendingIntent);

        // channelId is "general_flipboard" unless the breaking-news flag changed it above.
        notification.show(context, channelId);

        // persist the messages shown under this notification ID
        cache.put(notificationKey(notificationID), messages);
    }

    /**
     * Returns null for any ID not handled below, such as 0. Example: ID 1 with three messages
     * gives notification_title_followed_multiple with the first actor's name and "2" others.
     */
    private static String buildContentText(Context context, int notificationID, List<NotificationMessage> messages) {
        String text = null;
        if (notificationID == 1) {
            switch (messages.size()) {
                case 1:
                    text = messages.get(0).getContentText(context);
                    break;
                case 2:
                    text = context.getString(R.string.notification_title_followed_two, messages.get(0).group.actor.name, messages.get(1).group.actor.name);
                    break;
                default:
                    // The count is of the actors other than the first, so it is the size minus
                    // one.
                    text = context.getString(R.string.notification_title_followed_multiple, messages.get(0).group.actor.name, String.valueOf(messages.size() - 1));
            }
        } else if (notificationID == 2) {
            switch (messages.size()) {
                case 1:
                    text = messages.get(0).getContentText(context);
                    break;
                case 2:
                    text = context.getString(R.string.notification_title_shared_two, messages.get(0).group.actor.name, messages.get(1).group.actor.name);
                    break;
                default:
                    text = context.getString(R.string.notification_title_shared_multiple, messages.get(0).group.actor.name, String.valueOf(messages.size() - 1));
            }
        } else if (notificationID == 6) {
            if (messages.size() == 1) {
                text = messages.get(0).getContentText(context);
            } else {
                // Six messages give number_new_notifications with "6".
                text = context.getString(R.string.number_new_notifications, String.valueOf(messages.size()));
            }

        } else if (notificationID >= 101) {
            // Magazine groups name the first message's magazine text together with the total
            // message count.
            if (messages.size() == 1) {
                text = messages.get(0).getContentText(context);
            } else {
                text = context.getString(R.string.notification_title_added_post_multiple, String.valueOf(messages.size()), messages.get(0).group.magazine.magazineText);
            }
        }
        return text;
    }

    /**
     * One line per message in stored order, so the oldest message comes first in the inbox.
     */
    private static String[] buildContentTexts(Context context, List<NotificationMessage> messages) {
        String[] contentTexts = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            contentTexts[i] = messages.get(i).getContentText(context);
        }
        return contentTexts;
    }

    /**
     * Submitted before any drop check, so received counts include messages that are dropped later.
     */
    private static void logReceived(String url, String type) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "received")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, type)
                .submit();
    }

    /**
     * The drop reason is sent in the item_type field.
     */
    private static void logDropped(String reason, String url, String type) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "dropped")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.item_type, reason)
                .submit();
    }

    /**
     * Sent only when two or more messages are shown together.
     */
    private static void logDisplayGroup(int count, String type) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, count)
                .set(UsageEvent.CommonEventData.type, type)
                .submit();
    }
}
