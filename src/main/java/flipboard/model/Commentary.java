/*
 * Holds one piece of social activity on an item (a comment, like, share or facepile, chosen by the
 * type string), with its author, section links and nested replies. The viewer's vote is kept as a
 * lowercase string and exposed as the CommentVote enum.
 */
package flipboard.model;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Commentary
{
    private String userVoteState;

    public static final String COMMENT = "comment";
    public static final String LIKE = "like";
    public static final String SHARE = "share";
    public static final String FACEPILE = "facepile";

    public List<FeedSectionLink> sectionLinks;
    public String id;
    public String userid;
    public String text;
    public String sourceURL;
    public String type;
    public String authorUsername;
    public String authorDisplayName;
    public String authorDescription;
    public Image authorImage;
    public String parentCommentId;
    public long dateCreated;
    public String service;
    public int commentCount;
    public boolean canDelete;
    public boolean hidden;
    public boolean connection;
    /**
     * Nested replies; CommentaryResult.Item searches these recursively when removing a comment.
     */
    public List<Commentary> referredByItems;

    public transient boolean isResponse;

    public enum CommentVote { UP, DOWN, NONE }

    /**
     * Returns the first author link, or null when the list is absent or has none;
     * findMagazineSectionLink works the same way for magazine links.
     */
    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks == null) {
            return null;
        }
        for (FeedSectionLink link : sectionLinks) {
            if (link.isAuthor()) {
                return link;
            }
        }
        return null;
    }

    public FeedSectionLink findMagazineSectionLink() {
        if (sectionLinks == null) {
            return null;
        }
        for (FeedSectionLink link : sectionLinks) {
            if (link.isMagazine()) {
                return link;
            }
        }
        return null;
    }

    public boolean isLike() {
        return LIKE.equals(type);
    }

    public boolean isComment() {
        return COMMENT.equals(type);
    }

    public boolean isShare() {
        return SHARE.equals(type);
    }

    public boolean isFacepile() {
        return FACEPILE.equals(type);
    }

    /**
     * Any missing or unrecognised vote string reads as NONE.
     */
    public CommentVote getCommentVoteState() {
        if ("up".equals(userVoteState)) {
            return CommentVote.UP;
        } else if ("down".equals(userVoteState)) {
            return CommentVote.DOWN;
        }
        return CommentVote.NONE;

    }

    /**
     * Stores "up", "down" or "none" from the enum name, and "none" reads back as NONE; commentVote
     * must not be null.
     */
    public void setUserVoteState(CommentVote commentVote) {
        this.userVoteState = commentVote.name().toLowerCase();
    }
}
