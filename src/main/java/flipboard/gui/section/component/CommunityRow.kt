/*
 * A closed set of row variants, each holding one payload.
 */
package flipboard.gui.section.component

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * kind is fixed per subclass: TitleRow 0, MagazineRow 1, TocRow 2.
 */
sealed class CommunityRow(val kind: Int) {

    companion object

    class TitleRow(val title: String) : CommunityRow(0)

    class MagazineRow(val magazine: Magazine) : CommunityRow(1)

    class TocRow(val boardInfo: TocSection) : CommunityRow(2)

}
