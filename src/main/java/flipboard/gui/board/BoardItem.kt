/*
 * A sealed hierarchy of list entries tagged with a mutable view type: section entries carry a
 * Section and an optional BoardHost, and creator entries carry nothing.
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class BoardItem constructor(var viewType: Int) {

    class SectionItem(viewType: Int, val section: Section) : BoardItem(viewType) {
        var holder: BoardHost? = null

        override fun toString(): String {
            return section.title + " : " + section.remoteId
        }
    }

    class CreatorItem(viewType: Int) : BoardItem(viewType) {
        override fun toString(): String {
            return "CREATOR"
        }
    }
}
