/*
 * A user state update that copies a server section's fields onto its table-of-contents entry.
 * Nullable server values are copied only when present. The private and blocking flags are always
 * copied. apply returns true only if at least one field actually changed and the section is in the
 * table of contents. For example, identical values give false. FeedUpdater passes it to syncState
 * when a section metadata item arrives.
 */
package flipboard.service

import flipboard.model.FeedSection
import flipboard.model.TocSection

internal class SectionMetaUpdater(
        private val feedSection: FeedSection,
        private val tocSection: TocSection,
        private val section: Section
) : User.StateUpdate {
    override fun apply(): Boolean {
        var result = false
        feedSection.remoteid?.let { remoteId ->
            result = result || tocSection.remoteid != remoteId
            tocSection.remoteid = remoteId
        }
        feedSection._private.let { isPrivate ->
            result = result || tocSection._private != isPrivate
            tocSection._private = isPrivate
        }
        feedSection.service?.let { service ->
            result = result || tocSection.service != service
            tocSection.service = service
        }
        feedSection.isBlockingAuthor.let { blocking ->
            result = result || tocSection.isBlockingAuthor != blocking
            tocSection.isBlockingAuthor = blocking
        }
        feedSection.title?.let { title ->
            result = result || tocSection.title != title
            tocSection.title = title
        }
        feedSection.description?.let { description ->
            result = result || tocSection.description != description
            tocSection.description = description
        }
        feedSection.getImage()?.let { image ->
            result = result || tocSection.imageUrl != image
            tocSection.imageUrl = image
        }
        feedSection.userid?.let { userId ->
            result = result || tocSection.userid != userId
            tocSection.userid = userId
        }
        feedSection.feedType?.let { feedType ->
            result = result || tocSection.feedType != feedType
            tocSection.feedType = feedType
        }
        // Changes to a section outside the table of contents are still written to tocSection but
        // reported as false.
        return result && section.isInToc()
    }
}
