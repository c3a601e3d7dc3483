/*
 * Keeps an item's like and share commentary in step with its counters, and maps metric types to
 * singular or plural label strings. The setters first compare the requested state with what
 * hasLikeFrom or hasShareFrom finds, so a request that changes nothing leaves the item untouched.
 * Likes and shares are entries in the item's commentary list, matched to an account by service and
 * user id.
 */
package flipboard.engagement

import flipboard.model.CommentaryResult
import flipboard.model.utils.ConversionHelper
import flipboard.resources.Resources2
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.isNotEmpty

object MetricValueFormatter {
    /**
     * Returns false when the item is already in the requested state, otherwise true after changing
     * it.
     */
    fun setLiked(commentaryItem: CommentaryResult.Item, liked: Boolean, account: Account): Boolean {
        if (liked != hasLikeFrom(commentaryItem, account)) {
            // Unliking removes only the first matching like entry, then decrements likeCount and,
            // when a global block exists, its likeCount too.
            if (!liked) {
                val iterator = commentaryItem.commentary.iterator()
                while (iterator.hasNext()) {
                    val commentary = iterator.next()
                    if ("like" == commentary.type && account.matchesServiceAndUserId(commentary.service, commentary.userid)) {
                        iterator.remove()
                        commentaryItem.likeCount--
                        if (commentaryItem.global != null) {
                            commentaryItem.global.likeCount = commentaryItem.global.likeCount - 1
                            break
                        }
                        break
                    }
                }
                return true
            }
            // A new like is put at index 0 so it comes first in the list, and both counters go up
            // by one.
            commentaryItem.commentary.add(0, ConversionHelper.accountToCommentary("like", null, account))
            commentaryItem.likeCount++
            if (commentaryItem.global != null) {
                commentaryItem.global.likeCount++
                return true
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Works like setLiked without global counters or a result: adds a share at index 0 with
     * shareCount++, or removes the first matching share with shareCount--.
     */
    fun setShared(commentaryItem: CommentaryResult.Item, shared: Boolean, account: Account) {
        if (shared != hasShareFrom(commentaryItem, account)) {
            if (shared) {
                commentaryItem.commentary.add(0, ConversionHelper.accountToCommentary("share", null, account))
                commentaryItem.shareCount++
                return
            }
            val iterator = commentaryItem.commentary.iterator()
            while (iterator.hasNext()) {
                val commentary = iterator.next()
                if ("share" == commentary.type && account.matchesServiceAndUserId(commentary.service, commentary.userid)) {
                    iterator.remove()
                    commentaryItem.shareCount--
                    return
                }
            }
        }
    }

    /**
     * A null account always yields false; otherwise true when any like entry matches the account's
     * service and user id.
     */
    fun hasLikeFrom(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            val likes = commentaryItem.commentary.filter {
                "like" == it.type && account.matchesServiceAndUserId(it.service, it.userid)
            }
            if (isNotEmpty(likes)) {
                return true
            }
        }
        return false
    }

    /**
     * Same matching rule as hasLikeFrom, applied to share entries.
     */
    private fun hasShareFrom(item: CommentaryResult.Item, account: Account?): Boolean {
        if (account != null) {
            val shares = item.commentary.filter {
                "share" == it.type && account.matchesServiceAndUserId(it.service, it.userid)
            }
            if (isNotEmpty(shares)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun getMetricDisplayName(type: String?, count: Int): String {
        // Only a count of exactly 1 is singular, so 0 and 2 both pick the plural string.
        val singular = count == 1
        var displayNameResId = 0
        when (type) {
            "articles" ->
    displayNameResId = if (singular) Resources2.StringRes.profile_metric_article_singular else Resources2.StringRes.profile_metric_articles_plural
            "favorite" -> displayNameResId = if (singular) Resources2.StringRes.profile_metric_likes_singular else Resources2.StringRes.profile_metric_likes_plural
            "groupCount" -> displayNameResId = if (singular) Resources2.StringRes.profile_metric_groups_singular else Resources2.StringRes.profile_metric_groups_plural
            "magazineCount" -> displayNameResId = if (singular) Resources2.StringRes.profile_metric_magazines_singular else Resources2.StringRes.profile_metric_magazines_plural
            else -> {
                // Unknown or null types leave the id at 0, which the return below maps to an empty
                // string instead of a resource lookup.
                displayNameResId = 0
            }
        }
        return if (displayNameResId == 0) "" else FlipboardManager.instance.resources.getString(displayNameResId)
    }
}
