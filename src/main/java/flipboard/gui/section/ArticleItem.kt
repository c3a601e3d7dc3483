/*
 * Immutable row model for an article in the section list, carrying display text, an image, a tap
 * callback and an optional trailing action icon with its own callback.
 */
package flipboard.gui.section

import flipboard.model.Image

internal class ArticleItem(
        val title: String?,
        val subtitle: String?,
        val source: String? = null,
        val image: Image?,
        val itemId: Int,
        val isPost: Boolean,
        val openItem: () -> Unit,
        val iconRes: Int = 0,
        val tintRes: Int = 0,
        val actionItem: (() -> Unit)? = null
) : SectionItem(VIEW_TYPE) {
    companion object {
        const val VIEW_TYPE: Int = 1
    }
}
