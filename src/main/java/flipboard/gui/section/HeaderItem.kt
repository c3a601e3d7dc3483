/*
 * Row model for a section-list header: a title, an optional subtitle and a tap action.
 */
package flipboard.gui.section

internal class HeaderItem(
        val title: String?,
        val subtitle: String? = null,
        val doAction: () -> Unit = { }
) : SectionItem(VIEW_TYPE) {
    companion object {
        const val VIEW_TYPE: Int = 0
    }
}
