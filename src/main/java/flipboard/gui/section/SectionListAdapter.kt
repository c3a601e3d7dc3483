/*
 * Renders SectionItem rows in a RecyclerView, choosing one of two view holders by each item's
 * viewType. getItemViewType reads the viewType of the item at a position, onCreateViewHolder maps
 * 0 to a header row and 1 to a content row, and onBindViewHolder passes that same item to the
 * holder's bind. Header rows show a title and an optional tappable subtitle. Content rows show an
 * icon, an optional tweet badge, a title, a description and an optional action icon.
 */
package flipboard.gui.section

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

/**
 * Basic recycler adapter for the section list.
 */
internal class SectionListAdapter : RecyclerView.Adapter<SectionListAdapter.SectionViewHolder>() {
    /**
     * RecyclerView positions index straight into this list, so getItemCount, getItemViewType and
     * onBindViewHolder must all read the same list.
     */
    var items: List<SectionItem> = emptyList()

    /**
     * Any viewType other than HeaderItem's 0 or ArticleItem's 1 throws here, so every item placed
     * in the list needs one of those two values.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder =
            when (viewType) {
                HeaderItem.VIEW_TYPE -> HeaderViewHolder(parent)
                ArticleItem.VIEW_TYPE -> ContentViewHolder(parent)
                else -> throw IllegalArgumentException("Unknown view type: $viewType")
            }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    abstract class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: SectionItem)
    }

    private class HeaderViewHolder(parent: ViewGroup) : SectionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {
        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        /**
         * The cast holds only because onCreateViewHolder builds this holder just for viewType 0,
         * which HeaderItem declares; any other item with viewType 0 would throw
         * ClassCastException.
         */
        override fun bind(item: SectionItem) {
            with(item as HeaderItem) {
                titleView.text = title
                actionView.setTextOrHide(subtitle)
                // The listener is replaced on every bind because holders are recycled; keeping the
                // old one would run a previous header's action.
                actionView.setOnClickListener { doAction() }
            }
        }
    }

    private class ContentViewHolder(parent: ViewGroup) : SectionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {
        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionView: ImageView = itemView.findViewById(R.id.list_item_action)

        /**
         * Items that are neither SectionAction nor ArticleItem match no branch, so the views keep
         * whatever a previous bind left on them.
         */
        override fun bind(item: SectionItem) {
            when(item) {
                is SectionAction -> with(item) {
                    iconView.setImageResource(index)
                    // The badge and the action icon are hidden explicitly because a recycled
                    // holder may still show them from an earlier article row.
                    badgeView.visibility = View.GONE
                    titleView.text = actionName
                    descriptionView.setTextOrHide(label)
                    actionView.visibility = View.GONE
                    itemView.setOnClickListener { doAction() }
                }
                is ArticleItem -> with(item) {
                    val context = itemView.context
                    ImageLoader.with(context)
                            .withId(itemId)
                            .run { if (isPost) circle() else this }
                            .load(image)
                            .into(iconView)
                    // Only a source of exactly "twitter" shows the tweet badge; every other value,
                    // including null, sets it to GONE so a badge from a recycled row does not
                    // linger.
                    if (item.source == "twitter") {
                        badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                        badgeView.visibility = View.VISIBLE
                    } else
                        badgeView.visibility = View.GONE
                    titleView.text = title
                    descriptionView.setTextOrHide(subtitle)
                    itemView.setOnClickListener { openItem() }
                    // Zero in iconRes or tintRes means none, matching the constructor defaults;
                    // with iconRes set and tintRes 0 the drawable is shown untinted.
                    if (iconRes != 0) {
                        val drawable = ContextCompat.getDrawable(context, iconRes)?.let {
                            if (tintRes != 0) {
                                val tint = context.getColorCompat(tintRes)
                                ColorUtils.tint(it, tint)
                            } else
                                it
                        }
                        actionView.setImageDrawable(drawable)
                        actionView.visibility = View.VISIBLE
                    } else
                        actionView.visibility = View.GONE
                    // Set even when the icon is hidden; when actionItem is null a tap does
                    // nothing.
                    actionView.setOnClickListener { actionItem?.invoke() }
                }
            }
        }
    }
}
