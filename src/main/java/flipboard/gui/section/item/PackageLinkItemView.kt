/*
 * Stacks a package card above an item action bar in a vertical layout inflated from
 * package_link_item. bindItem does nothing unless both section and item are non-null. It then
 * paints the background black, hands the item to the card, and binds the action bar in inverted
 * style. Top padding is driven either by setTopOffset or by setIsFullBleed, and whichever runs
 * last wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColor

/**
 * Displays a PackageCardView with an item action bar below it.
 */
class PackageLinkItemView(context: Context) : LinearLayout(context), FeedItemView {
    /**
     * Set only by a bindItem call with non-null arguments; getItem before that throws.
     */
    lateinit private var currentItem: FeedItem
    private val packageCardView: PackageCardView
    private val actionBar: ItemActionBar

    init {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.package_link_item, this)
        orientation = VERTICAL
        packageCardView = findViewById(R.id.package_link_item_package_card)
        actionBar = findViewById(R.id.package_link_item_action_bar)
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        if (item == null) {
            return
        }
        currentItem = item

        setBackgroundColor(
            getColor(
                getContext(),
                R.color.black
            )
        )
        packageCardView.setItem(item)

        actionBar.bind(section, item)
        actionBar.setInverted(true)
    }

    override fun getItem(): FeedItem? {
        return currentItem
    }

    override fun getView(): PackageLinkItemView {
        return this
    }

    /**
     * Only action id 0 is resolved through the action bar; every other id yields null, so
     * setActionClickListener ignores it.
     */
    fun findActionView(actionId: Int): View? {
        when (actionId) {
            0 -> {
                return actionBar.getActionView(actionId)
            }
            else -> {
                return null
            }
        }
    }

    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {
        val actionView = findActionView(actionId)
        actionView?.setOnClickListener(clickListener)
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Full-bleed views get action-bar-height top padding only while reportBugEnabled is set;
        // otherwise the top padding is reset to 0.
        val paddingTop = if (isFullBleed && FlipboardManager.instance.reportBugEnabled)
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        else
            0
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom())
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        setPadding(getPaddingLeft(), topOffset, getPaddingRight(), getPaddingBottom())
        // Returning true tells the caller the offset was applied, unlike the views that return
        // false.
        return true
    }

    override fun isCollapsible(): Boolean {
        return true
    }
}
