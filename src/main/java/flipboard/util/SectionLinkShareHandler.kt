/*
 * Each call converts the captured section into a FeedSectionLink of the section's feed type. It
 * then sets the link's source URL to the pair's second value, wraps the link in a FeedItem and
 * opens the flip UI over the activity's content view.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.utils.ConversionHelper
import flipboard.service.Section
import rx.functions.Action1

/**
 * Shares the section as a link item whose source URL is the second value of the pair.
 */
internal class SectionLinkShareHandler(private val section: Section,
                                       private val activity: FlipboardActivity,
                                       private val navFrom: String, private val position: Int
) : Action1<Pair<String, String>> {

    override fun call(stringStringPair: Pair<String, String>) {
        addSectionLinkItem(stringStringPair)
    }

    private fun addSectionLinkItem(sectionLinkToProcess: Pair<String, String>) {
        val targetItemId = sectionLinkToProcess.second
        val link = ConversionHelper.sectionToFeedSectionLink(section, section.feedType)
        // Setting sourceURL after the conversion overrides whatever URL the conversion gave the
        // link.
        link.sourceURL = targetItemId
        SocialHelper.showFlipUi(activity, activity.contentView, section, FeedItem(link), navFrom, null)
    }
}
