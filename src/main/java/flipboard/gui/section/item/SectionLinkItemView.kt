/*
 * Shows a feed item that links to another section as a card with a tile image, title, optional
 * byline and description, a follow button and an inverted action bar. bindItem resolves the linked
 * section through the current user, copies any ad metrics onto it and hands both the section and
 * the ad to the follow button. The top offset and the full-bleed setting both set the content
 * container's top padding, so whichever call comes last wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.ImageLoader

class SectionLinkItemView : FrameLayout, FeedItemView {
    private lateinit var item: FeedItem
    override fun getItem(): FeedItem = item

    private val image by bindView<FLMediaView>(Resources2.Id.section_link_image)
    private val name by bindView<FLTextView>(Resources2.Id.section_link_name)
    private val author by bindView<FLTextView>(Resources2.Id.section_link_author)
    private val description by bindView<FLTextView>(Resources2.Id.section_link_description)
    private val followButton by bindView<FollowButton>(Resources2.Id.follow_button)
    private val itemActionBar by bindView<ItemActionBar>(Resources2.Id.item_action_bar)
    private val contentContainer by bindView<ViewGroup>(Resources2.Id.section_link_content)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Set after inflation, once the bound child views exist; bindItem never changes it.
        followButton.from = "section_item"
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item

        // The image comes from the item's section tile, not from the feed item itself.
        ImageLoader.with(context).load(item.section?.tileImage).into(image)

        name.text = item.title

        // The byline is built from a formatted resource string with the author's name; without a
        // name the row is hidden.
        if (item.authorDisplayName != null) {
            val authorText = Format.format(resources.getString(Resources2.StringRes.toc_magazine_byline), item.authorDisplayName)
            author.text = authorText
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }

        // Read here but used only to resolve the followed section below.
        val sectionLink = item.detailSectionLink
        // This local shadows the view field, so the view is reached through this.description.
        val description = item.section?.description
        if (description != null) {
            this.description.text = description
            this.description.visibility = View.VISIBLE
        } else {
            this.description.visibility = View.GONE
        }

        followButton.setButtonGravity(true)
        followButton.setInverted(true)

        // The section the follow button acts on is resolved from the link through the user, not
        // taken from the section argument.
        val sectionByLink = FlipboardManager.instance.user.getOrAddSectionForLink(sectionLink)
        val ad = item.flintAd
        // Ad metrics are attached only when the item carries an ad, but the button's ad is
        // assigned either way and is null when absent.
        if (ad != null) {
            sectionByLink.setAdMetrics(ad.getMetricValues())
        }

        followButton.setSection(sectionByLink)
        followButton.ad = ad

        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)
    }

    override fun getView(): View {
        return this
    }

    override fun isCollapsible(): Boolean {
        return true
    }

    // Only action 0 has a view in the action bar
    fun findActionView(actionId: Int): View? {
        when (actionId) {
            0 -> return itemActionBar.getActionView(actionId)
        }
        return null
    }

    override fun setActionClickListener(actionId: Int, clickListener: View.OnClickListener) {
        val actionView = findActionView(actionId)
        actionView?.setOnClickListener(clickListener)
    }

    override fun setTopOffset(offset: Int): Boolean {
        // setIsFullBleed writes the same padding, so the later of the two calls decides it.
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // The offset is the action bar height only for full bleed with an overlay action bar;
        // otherwise the padding is reset to zero.
        val offset = if (isFullBleed && FlipboardManager.instance.hasOverlayActionBar()) resources.getDimensionPixelSize(Resources2.Dimen.action_bar_height) else 0
        contentContainer.setPadding(0, offset, 0, 0)
    }

}
