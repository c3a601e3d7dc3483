package flipboard.gui;

import android.content.Context;

import flipboard.resources.Resources2.StringRes;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommentaryStrings {
    /**
     * Adds amount to the running total for key, storing amount itself on the first add. A null
     * key, which the label builders return when a service has no wording, or a non-positive amount
     * leaves the map unchanged.
     */
    private static void addCount(HashMap<String, Integer> counts, String key, int amount) {
        if (key != null && amount > 0) {
            Integer currentValue = (Integer) counts.get(key);
            counts.put(key, Integer.valueOf(currentValue == null ? amount : amount + currentValue.intValue()));
        }
    }

    /**
     * Adds each positive count of one commentary item under the label its service uses. Because
     * the key is the label text, two services with the same wording share one total; for example,
     * likes of 1 and 2 become one entry of 3.
     */
    private static void accumulateCounts(Context context, HashMap<String, Integer> dest, String service, CommentaryResult.Item commentary) {
        ConfigService configService = FlipboardManager.getInstance().findService(service);
        if (commentary.likeCount > 0) {
            addCount(dest, likeLabel(context, configService), commentary.likeCount);
        }
        if (commentary.commentCount > 0) {
            addCount(dest, commentLabel(context, configService), commentary.commentCount);
        }
        if (commentary.shareCount > 0) {
            addCount(dest, shareLabel(context, configService), commentary.shareCount);
        }
        if (commentary.genericCount > 0) {
            addCount(dest, genericLabel(context, configService), commentary.genericCount);
        }
    }

    /**
     * Returns null when the service hides likes, so those likes are skipped. A "favorite" type
     * gets favourite wording, "plusOne" gets plus-one wording, and anything else, including null,
     * gets the liked wording.
     */
    private static String likeLabel(Context context, ConfigService service) {
        if (service.hideLikesInSocialCard) {
            return null;
        }
        String likeLabel;
        if (service.likeActionType != null) {
            if (service.likeActionType.equals("favorite")) {
                likeLabel = context.getResources().getString(StringRes.favorited_this_inline_n_person_format);
                return Format.format("%s/%s", likeLabel, context.getResources().getString(StringRes.favorited_this_inline_n_people_format));
            } else if (service.likeActionType.equals("plusOne")) {
                likeLabel = context.getResources().getString(StringRes.plus_oned_this_inline_n_people_format);
                return Format.format("%s/%s", likeLabel, context.getResources().getString(StringRes.plus_oned_this_inline_n_people_format));
            }
        }
        likeLabel = context.getResources().getString(StringRes.liked_this_inline_n_person_format);
        return Format.format("%s/%s", likeLabel, context.getResources().getString(StringRes.liked_this_inline_n_people_format));
    }

    /**
     * Every service gets the same pair here; the service argument is not read.
     */
    private static String commentLabel(Context context, ConfigService service) {
        return Format.format("%s/%s", context.getResources().getString(StringRes.comment_single_inline_format), context.getResources().getString(StringRes.comments_multiple_inline_format));
    }

    private static String shareLabel(Context context, ConfigService service) {
        // Takes the nouns from the service and puts a %d before each half. If either noun is null
        // the label is null, and addCount then drops the count.
        String singular = service.singularShareItemString();
        String plural = service.pluralShareItemString();
        if (singular == null || plural == null) {
            singular = null;
        } else {
            singular = "%d " + singular + '/' + "%d " + plural;
        }
        return singular;
    }

    /**
     * Built the same way as shareLabel, from the service's generic nouns.
     */
    private static String genericLabel(Context context, ConfigService service) {
        String singular = service.singularGenericItemString();
        String plural = service.pluralGenericItemString();
        if (singular == null || plural == null) {
            singular = null;
        } else {
            singular = "%d " + singular + '/' + "%d " + plural;
        }
        return singular;
    }

    public static String buildActivitySummary(Context context, FeedItem feedItem) {
        // LinkedHashMap keeps labels in the order first seen: the main item's like, comment, share
        // and generic labels, then any new labels from cross-posts.
        HashMap<String, Integer> activityCountsMap = new LinkedHashMap();
        accumulateCounts(context, activityCountsMap, feedItem.getService(), feedItem.getCommentary());
        if (feedItem.getCrossPosts() != null) {
            for (FeedItem crossPost : feedItem.getCrossPosts()) {
                accumulateCounts(context, activityCountsMap, crossPost.getService(), crossPost.getCommentary());
            }
        }
        // No positive counts, or only null labels, give an empty string.
        if (activityCountsMap.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : activityCountsMap.entrySet()) {
            String label;
            // The separator goes before every entry except the first.
            if (sb.length() > 0) {
                sb.append(context.getString(StringRes.list_tags_separator));
            }
            // Keys are "singular/plural" format pairs
            String labelKey = (String) entry.getKey();
            int count = ((Integer) entry.getValue()).intValue();
            // slashPosition splits the key into its singular and plural formats; a key without one
            // is logged and adds no text.
            int slashPosition = labelKey.indexOf(47);
            if (slashPosition >= 0) {
                // A count of exactly 1 picks the singular half and any other count the plural; for
                // example, "%d share/%d shares" with 3 gives "3 shares".
                if (count == 1) {
                    label = labelKey.substring(0, slashPosition);
                } else {
                    label = labelKey.substring(slashPosition + 1);
                }
                sb.append(Format.format(label, Integer.valueOf(count)));
            } else {
                FlipboardManager.getInstance().getServiceLog().warn("invalid activity counts key format: %s", labelKey);
            }
        }
        return sb.toString();
    }

    /**
     * The hash switch only narrows the candidates, and the equals check confirms the type. Any
     * other type leaves obj at -1 and falls through to the like wording. The methods below use the
     * same shape.
     */
    public static String likeActionLabel(Context context, ConfigService service) {
        if (service.likeActionType != null) {
            int obj = -1;
            switch (service.likeActionType.hashCode()) {
                case -475297172:
                    if (service.likeActionType.equals("plusOne")) {
                        obj = 2;
                        break;
                    }
                    break;
                case 3540562:
                    if (service.likeActionType.equals("star")) {
                        obj = 1;
                        break;
                    }
                    break;
                case 1050790300:
                    if (service.likeActionType.equals("favorite")) {
                        obj = 0;
                        break;
                    }
                    break;
            }
            switch (obj) {
                case 0:
                    return context.getString(StringRes.social_action_favorite);
                case 1:
                    return context.getString(StringRes.social_action_star);
                case 2:
                    return context.getString(StringRes.social_action_plusone);
            }
        }
        return context.getString(StringRes.social_action_like);
    }

    /**
     * isLiking chooses between the error title for doing the action and the one for undoing it,
     * for each like type.
     */
    public static String likeErrorTitle(Context context, ConfigService service, boolean isLiking) {
        if (service.likeActionType != null) {
            int obj = -1;
            switch (service.likeActionType.hashCode()) {
                case -475297172:
                    if (service.likeActionType.equals("plusOne")) {
                        obj = 2;
                        break;
                    }
                    break;
                case 3540562:
                    if (service.likeActionType.equals("star")) {
                        obj = 1;
                        break;
                    }
                    break;
                case 1050790300:
                    if (service.likeActionType.equals("favorite")) {
                        obj = 0;
                        break;
                    }
                    break;
            }
            switch (obj) {
                case 0:
                    return context.getString(isLiking ? StringRes.favorite_error_title : StringRes.unfavorite_error_title);
                case 1:
                    return context.getString(isLiking ? StringRes.star_error_title : StringRes.unstar_error_title);
                case 2:
                    return context.getString(isLiking ? StringRes.plusone_error_title : StringRes.unplusone_error_title);
            }
        }
        return context.getString(isLiking ? StringRes.like_error_title : StringRes.unlike_error_title);
    }

    /**
     * Retweet, reblog and repost types get their own titles; a null or other type gets the general
     * share title.
     */
    public static String shareErrorTitle(Context context, ConfigService service) {
        if (service.shareActionType != null) {
            int obj = -1;
            switch (service.shareActionType.hashCode()) {
                case -934941611:
                    if (service.shareActionType.equals("reblog")) {
                        obj = 1;
                        break;
                    }
                    break;
                case -934521517:
                    if (service.shareActionType.equals("repost")) {
                        obj = 2;
                        break;
                    }
                    break;
                case 1098522654:
                    if (service.shareActionType.equals("retweet")) {
                        obj = 0;
                        break;
                    }
                    break;
            }
            switch (obj) {
                case 0:
                    return context.getString(StringRes.retweet_error_title);
                case 1:
                    return context.getString(StringRes.reblog_error_title);
                case 2:
                    return context.getString(StringRes.repost_error_title);
            }
        }
        return context.getString(StringRes.share_error_title);
    }

    /**
     * Puts the service name into the share login prompt.
     */
    public static String loginAlertShareMessage(Context context, ConfigService service) {
        return Format.format(context.getString(StringRes.login_alert_share_item_msg_format), service.getName());
    }

    public static String loginAlertLikeMessage(Context context, ConfigService service) {
        // Stays null for a null or unknown type, which the check below turns into the like
        // wording.
        String format = null;
        if (service.likeActionType != null) {
            int obj = -1;
            switch (service.likeActionType.hashCode()) {
                case -475297172:
                    if (service.likeActionType.equals("plusOne")) {
                        obj = 2;
                        break;
                    }
                    break;
                case 3540562:
                    if (service.likeActionType.equals("star")) {
                        obj = 1;
                        break;
                    }
                    break;
                case 1050790300:
                    if (service.likeActionType.equals("favorite")) {
                        obj = 0;
                        break;
                    }
                    break;
            }
            switch (obj) {
                case 0:
                    format = context.getString(StringRes.login_alert_favorite_item_msg_format);
                    break;
                case 1:
                    format = context.getString(StringRes.login_alert_star_item_msg_format);
                    break;
                case 2:
                    format = context.getString(StringRes.login_alert_plusone_item_msg_format);
                    break;
            }
        }
        if (format == null) {
            format = context.getString(StringRes.login_alert_like_item_msg_format);
        }
        // The chosen format gets the service name as its only argument.
        return Format.format(format, service.getName());
    }
}
