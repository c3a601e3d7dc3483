/*
 * Represents one notification payload and turns it into display strings. The nested Group holds
 * the kind of event, the Actor who caused it and an optional magazine. getContentTitle falls back
 * to the app title resource when no title is set. getContentText builds localized text from the
 * actor name for the group types accepted by isOfKnownType, and otherwise returns the raw alert
 * text.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.json.JsonBean;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class NotificationMessage extends JsonBean {
    /**
     * Starts as an empty Group, so group.type is null until set and getContentText then falls back
     * to alert.
     */
    public Group group = new Group();
    public String actionURL;
    public String smallImage;
    public String largeImage;
    public long dateSent;
    public long expireAt;
    public String uid;
    public String ignoreUid;
    public String serviceMsgId;
    public String alert;
    public String title;
    public String usage_event_type;
    public String flab_cell_id;
    public String flab_experiment_id;

    public String getContentTitle(Context context) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one yields the app title.
        if (TextUtils.isEmpty(title)) {
            return context.getString(R.string.flipboard_app_title);
        } else {
            return title;
        }
    }

    public String getContentText(Context context) {
        String contentText = null;
        // Only group types accepted by isOfKnownType get formatted text; any other type, including
        // null, returns alert, which may itself be null.
        if (isOfKnownType()) {
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    // group.actor must be non-null here; its name fills the placeholder in the
                    // string resource.
                    contentText = context.getString(R.string.notification_title_followed, group.actor.name);
                    break;
                case Group.GROUP_TYPE_SHARED:
                    contentText = context.getString(R.string.notification_title_shared, group.actor.name);
                    break;
                case Group.GROUP_TYPE_ADDED_POST:
                    if (group.magazine == null) {
                        contentText = alert;
                    } else {
                        contentText = context.getString(R.string.notification_title_added_post, group.actor.name, group.magazine.magazineText);
                    }
                    break;
            }
        } else {
            contentText = alert;
        }
        return contentText;
    }

    public boolean isOfKnownType() {
        // The list holds exactly two types, followed and shared; contains uses equals, so a null
        // group.type gives false.
        List<String> knownSupportedGroupTypes = Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED);
        return knownSupportedGroupTypes.contains(group.type);
    }

    public static class Group extends JsonBean {
        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";
        public static final String GROUP_TYPE_ADDED_POST = "addedPost";

        public String type;
        public Actor actor;
        public Magazine magazine;

        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {}

        public static class Actor extends JsonBean {
            public String image;
            public String name;
            public long uid;

            /**
             * Looks up the current user through the FlipboardManager singleton and checks the
             * numeric uid, turned into a string, with isUserMuted.
             */
            public boolean isMuted() {
                return FlipboardManager.getInstance().getUser().isUserMuted(String.valueOf(uid));
            }
        }

        /**
         * Separate from the top-level Magazine model: it carries only a magazine id and its
         * display text.
         */
        public static class Magazine extends JsonBean {
            public String magazineId;
            public String magazineText;
        }
    }
}
