/*
 * Holds like, comment and share counts for an item, with a null-safe check that two sets of counts
 * match.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonBean;

public class CommentaryStats extends JsonBean {
	public int likeCount;
	public int commentCount;
	public int shareCount;

	public static boolean areEqual (CommentaryStats stats1, CommentaryStats stats2) {
		// The same reference, including both null, counts as equal; exactly one null does not.
		if (stats1 == stats2) {
			return true;
		} else if (stats1 == null || stats2 == null) {
			return false;
		} else {
			return stats1.likeCount == stats2.likeCount && stats1.commentCount == stats2.commentCount && stats1.shareCount == stats2.shareCount;
		}
	}
}
