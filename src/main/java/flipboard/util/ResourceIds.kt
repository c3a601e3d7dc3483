package flipboard.util

import flipboard.gui.section.component.SectionActions

/**
 * Resource ids handed out to sections in turn (the TOC tile placeholder colours);
 * FlipboardManager takes their number as its section count limit.
 */
object ResourceIds {
    /**
     * Read from SectionActions on every access.
     */
    @JvmStatic
    val resourceIds: IntArray
        get() = SectionActions.tocTilePlaceholders
}
