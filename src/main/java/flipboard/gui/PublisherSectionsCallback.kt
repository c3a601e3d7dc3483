/*
 * Takes the content guide group with id "publishers", wraps each of its sections as a
 * ContentGuideEntry and stores them on the section; a missing group stores an empty list.
 */
package flipboard.gui

import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.service.Section
import rx.functions.Action1

class PublisherSectionsCallback(private val section: Section) : Action1<ContentGuideResponse> {
    override fun call(response: ContentGuideResponse) {
        val publisherGroup = response.groups.firstOrNull { it.groupid == "publishers" }
        val publishers = publisherGroup?.sections?.map { Section.ContentGuideEntry(it) } ?: emptyList()
        section.setPublisherSections(publishers)
    }
}
