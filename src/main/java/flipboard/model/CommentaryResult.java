/*
 * Holds commentary results per item: each Item carries activity counts, page keys and a list of
 * Commentary entries with nested replies. Items can be merged by comment id, have a comment
 * removed at any depth with commentCount adjusted, and be compared to detect changed counts or
 * stats.
 */
package flipboard.model;

import flipboard.json.JsonBean;
import flipboard.model.flapresponse.CommentaryStats;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container for commentary about a particular item.
 */
public class CommentaryResult extends FlapObjectResult {
    public static final String TYPE_COMMENT = "comments";
    public static final String TYPE_LIKE = "likes";
    public static final String TYPE_SHARE = "shares";

    /**
     * Marks String parameters meant to be one of the TYPE_ constants; source retention only, so it
     * has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialMetricType {
    }

    public List<Item> items;

    /**
     * Only the first item's profile metrics are returned; null when there are no items.
     */
    public List<Metric> getProfileMetrics() {
        if (items != null && !items.isEmpty()) {
            return items.get(0).profileMetrics;
        }
        return null;
    }

    public static class Item extends JsonBean {
        public String id;
        public FeedItem item;

        public int commentCount;
        public int authorFollowerCount;
        public int subscribersCount;
        public int likeCount;
        public int shareCount;
        public int genericCount;
        public List<String> metrics;
        public String commentsPageKey;
        public String likesPageKey;
        public String sharesPageKey;
        public long ttl;

        public CommentaryStats global;

        public List<Commentary> commentary;

        public List<Metric> profileMetrics;

        /**
         * Starts with an empty commentary list, since withActivity, removeComment and anyActivity
         * iterate it directly.
         */
        public static Item make() {
            Item baby = new Item();
            baby.commentary = new ArrayList<>();
            return baby;
        }

        /**
         * Appends this item's comments to additional, skipping ids already present or repeated,
         * and returns additional itself; counts are not merged and this item is unchanged.
         * Example: additional holds a, b and this holds b, c, so additional ends as a, b, c.
         */
        public Item withActivity(Item additional) {
            Set<String> existingIds = new HashSet<>(additional.commentary.size());
            for (Commentary existing : additional.commentary) {
                existingIds.add(existing.id);
            }
            for (Commentary newItem : commentary) {
                if (existingIds.add(newItem.id)) {
                    additional.commentary.add(newItem);
                }
            }

            return additional;
        }

        /**
         * Commentary does not override equals, so only the same instance is removed. A match at
         * the top level or in any nested reply list decrements the item-level commentCount.
         */
        public void removeComment(Commentary comment) {
            // remove comment from whatever list its in if you find it
            if (commentary.remove(comment)) {
                commentCount--;
            } else {
                for (Commentary existingComment : commentary) {
                    recursiveRemoveComment(comment, existingComment);
                }
            }
        }

        private void recursiveRemoveComment(Commentary comment, Commentary thisComment) {
            if (thisComment.referredByItems == null) {
                return;
            }
            if (thisComment.referredByItems.remove(comment)) {
                commentCount--;
            } else {
                for (Commentary existingComment : thisComment.referredByItems) {
                    recursiveRemoveComment(comment, existingComment);
                }
            }
        }

        /**
         * Needs a non-null commentary list.
         */
        public boolean anyActivity() {
            return commentCount + likeCount + shareCount + genericCount > 0 || commentary.size() > 0;
        }

        /**
         * metrics is compared by reference, so an equal but separate list counts as a change;
         * global goes through CommentaryStats.areEqual.
         */
        public boolean hasChanged(Item other) {
            return commentCount != other.commentCount
                    || likeCount != other.likeCount
                    || shareCount != other.shareCount
                    || genericCount != other.genericCount
                    || metrics != other.metrics
                    || !CommentaryStats.areEqual(global, other.global);
        }

        /**
         * Accepts only comments, shares or likes; anything else throws IllegalArgumentException,
         * and a null type throws NullPointerException from the string switch.
         */
        public int getCountForType(@SocialMetricType String type) {
            switch (type) {
                case TYPE_COMMENT:
                    return commentCount;
                case TYPE_SHARE:
                    return shareCount;
                case TYPE_LIKE:
                    return likeCount;
                default:
                    throw new IllegalArgumentException("Invalid type - " + type);
            }
        }
    }
}
