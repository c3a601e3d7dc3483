/*
 * Each call builds a new FeedItem of type section with the captured title, then passes it to
 * SocialHelper.showShareSheet with the captured activity, section and navFrom.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import rx.functions.Action1

/**
 * Builds a section item from the first URL of the pair and prompts to share it.
 */
internal class SectionLinkHandler(
        private val title: String,
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String) : Action1<Pair<String, String>> {

    override fun call(stringStringPair: Pair<String, String>) {
        openSectionLink(stringStringPair)
    }

    private fun openSectionLink(urlToPreview: Pair<String, String>) {
        // Only the pair's first value is read here; SectionLinkShareHandler reads the second.
        val url = urlToPreview.first
        val item = FeedItem()
        item.sourceURL = url
        item.type = "section"
        item.title = title
        SocialHelper.showShareSheet(activity, item, section, navFrom)
    }
}
