/*
 * Builds web view referrer strings by putting an escaped URL into the configured referer template.
 */
package flipboard.referrer

import flipboard.model.FeedItem
import flipboard.model.ValidClickableItem
import flipboard.service.ConfigAccessor
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil

object ReferrerHelper {
    @JvmStatic
    fun buildReferrer(url: String): String {
        return Format.format(ConfigAccessor.getConfig().webViewRefererString, HttpUtil.escapeURL(url))
    }

    @JvmStatic
    fun getReferrer(item: ValidClickableItem<FeedItem>): String {
        val referrer = item.legacyItem.referrer
        // A null legacy referrer falls back to one built from sourceUrl.
        return referrer ?: ReferrerHelper.buildReferrer(item.sourceUrl)
    }
}
