/*
 * Binds an IntroItem into the package_item_intro layout: body text, optional author name and
 * description, and an author name that opens the author's section through ItemActions. The click
 * listener is set once and reads whichever item was bound last.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.curatedpackage.PackageAdapter.ItemActions
import flipboard.resources.Resources2
import flipboard.toolbox.setTextOrHide

class IntroViewHolder(parent: ViewGroup, actionHandler: ItemActions) : PackageViewHolder(LayoutInflater.from(parent.context)
        .inflate(Resources2.Layout2.package_item_intro, parent, false)) {

    /**
     * Assigned in bind; a tap before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var introItem: IntroItem

    private val textView: TextView = itemView.findViewById(Resources2.Id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(Resources2.Id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(Resources2.Id.package_item_intro_author_description)

    init {
        authorNameView.setOnClickListener {
            // Does nothing when the bound item has no author link.
            introItem.authorSectionLink?.let { link ->
                actionHandler.onSectionLinkClick(link)
            }
        }
    }

    override fun bind(packageItem: PackageItem) {
        introItem = packageItem as IntroItem
        textView.text = introItem.text
        authorNameView.setTextOrHide(introItem.authorTitle)
        authorDescriptionView.setTextOrHide(introItem.authorDescription)
    }

}
