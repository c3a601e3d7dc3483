package flipboard.service

import flipboard.model.FeedItem

/**
 * The items one refresh or load-more of a section has collected so far. checkForOverlap stays true
 * while every item seen is already in the section; isEnded is set once the end of the update was
 * signalled.
 */
internal class SectionItemsUpdate(val items: MutableList<FeedItem>, var checkForOverlap: Boolean) {
    /**
     * Every new update starts as not ended, whatever items it was created with.
     */
    var isEnded = false
}
